// Stand-in for the ExoPlayer fork's PlaybackStatsListener: adds up the time spent in READY with
// playWhenReady set.
package com.google.android.exoplayer2.analytics;

public class f implements b {

    /** Callback. */
    public interface a {
    }

    private boolean playing;
    private long playingSinceMs;
    private long totalPlayTimeMs;
    private boolean hasStats;

    public f(boolean keepHistory, a callback) {
    }

    /** The stats so far, or null before any state was reported. */
    public e getPlaybackStats() {
        if (!hasStats) {
            return null;
        }
        long total = totalPlayTimeMs;
        if (playing) {
            total += android.os.SystemClock.elapsedRealtime() - playingSinceMs;
        }
        return new e(total);
    }

    @Override
    public void onPlayerStateChanged(b.a eventTime, boolean playWhenReady, int playbackState) {
        hasStats = true;
        boolean nowPlaying = playWhenReady && playbackState == 3;
        if (playing && !nowPlaying) {
            totalPlayTimeMs += eventTime.realtimeMs - playingSinceMs;
        } else if (!playing && nowPlaying) {
            playingSinceMs = eventTime.realtimeMs;
        }
        playing = nowPlaying;
    }
}
