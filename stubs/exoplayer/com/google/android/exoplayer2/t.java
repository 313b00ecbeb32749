// Stand-in for the ExoPlayer fork's Player interface (obfuscated), with AudioComponent (`t.a`) and
// EventListener (`t.b`).
package com.google.android.exoplayer2;

import android.os.Looper;

import com.google.android.exoplayer2.source.x;
import com.google.android.exoplayer2.trackselection.g;

public interface t {

    /** AudioComponent. */
    interface a {
        float getVolume();
    }

    /** EventListener. Every callback has an empty default. */
    interface b {
        default void onLoadingChanged(boolean isLoading) {}

        default void onPlayerError(StreaksExoPlaybackException error) {}

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

        default void onPositionDiscontinuity(int reason) {}

        default void onSeekProcessed() {}

        default void onTimelineChanged(b0 timeline, int reason) {}

        default void onTracksChanged(x trackGroups, g trackSelections) {}
    }

    long getContentPosition();

    long getCurrentPosition();

    long getDuration();

    boolean getPlayWhenReady();

    boolean isPlayingAd();

    int getRendererType(int rendererIndex);

    void seekTo(long positionMs);

    /** Adds a listener. */
    void a(b listener);

    /** Removes a listener. */
    void b(b listener);

    /** Current ad index in the ad group, or -1. */
    int a();

    /** Whether the current window is dynamic (live). */
    boolean c();

    /** Current timeline, never null. */
    b0 e();

    /** Application looper. */
    Looper g();

    /** Renderer count. */
    int h();

    /** Current track selections. */
    g j();

    /** Audio component, or null. */
    a k();

    /** Current ad group index, or -1. */
    int l();
}
