// Stand-in for the ExoPlayer fork's AdsLoader, with AdViewProvider (`b.a`) and EventListener (`b.b_2`).
package com.google.android.exoplayer2.source.ads;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.t;
import com.google.android.exoplayer2.upstream.h;

import java.io.IOException;

public interface b {

    /** AdViewProvider. */
    interface a {
        ViewGroup getAdViewGroup();

        View[] getAdOverlayViews();
    }

    /** EventListener. */
    interface b_2 {
        /** A new ad playback state. */
        void a(com.google.android.exoplayer2.source.ads.a adPlaybackState);

        /** An ad failed to load. */
        void a(StreaksAdsMediaSource.AdLoadException error, h dataSpec);

        /** The ad was clicked. */
        void a();

        /** The ad was tapped. */
        void b();
    }

    /** Sets the player (null detaches). */
    void a(t player);

    /** The content types the media source factory supports. */
    void a(int... contentTypes);

    /** Starts: called when the ads media source is prepared. */
    void a(b_2 eventListener, a adViewProvider);

    /** Stops: called when the ads media source is released. */
    void b();

    void release();

    /** An ad's media failed to prepare. */
    void a(int adGroupIndex, int adIndexInAdGroup, IOException exception);

    /** Skips the current ad. */
    void c();

    /** Finishes the current ad. */
    void a();
}
