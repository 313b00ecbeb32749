/*
 * Drives an AdPlayback built from a cue map on the main thread. After start has passed it the
 * timeout and reuse options, a self-rescheduling Runnable on a main-looper Handler reads the
 * ContentProgressProvider every 100 ms and hands the current time and duration to AdPlayback.
 * Fetch requests from AdPlayback go to the registered AdFetchListener with the cue position, the
 * index and the URIs. The provider, cue map and options must be set before start, because start
 * copies the options only at that point. release turns the tracker off for good, after which
 * setCueMap, start, startPlayback and updatePlayhead all return early.
 */
package jp.melrovio.streaksplayer.imaad;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.List;
import java.util.SortedMap;

import jp.melrovio.streaksplayer.player.AdParams;

public class ContentProgressTracker {
    /**
     * startPolling reports progress only while this is -1, and nothing in this class assigns it
     * another value.
     */
    private int cueIndex = -1;
    private final Handler handler;
    /**
     * Calls startPolling, which posts this same Runnable again, so once polling has started it
     * repeats until stopPolling removes it.
     */
    private final Runnable progressPoller = this::startPolling;
    private ContentProgressProvider progressProvider;
    private AdPlayback adPlayback;
    private AdFetchListener listener;
    private long prefetchMillis = 0;
    private int mediaLoadTimeoutMillis = 0;
    private double nextAdPositionSec = -1;
    private double contentResumeSec = -1;
    private int reuseMode = AdParams.REUSE_NEVER;
    private boolean skipPreRoll = false;
    private boolean enabled = true;

    public interface AdFetchListener {
        void onAdFetched(float cuePosition, int cueIndex, List<String> adUri);
    }

    public ContentProgressTracker() {
        handler =  new Handler(Looper.getMainLooper(), null);
    }

    private void reportProgress() {
        if (progressProvider == null) {
            return;
        }
        VideoProgressUpdate update = progressProvider.getContentProgress();
        // Skips the tick while the provider has no time yet, so AdPlayback never receives the
        // not-ready placeholder values.
        if (update == VideoProgressUpdate.VIDEO_TIME_NOT_READY) {
            return;
        }

        if (adPlayback != null) {
            adPlayback.updateProgress(update.getCurrentTime(), update.getDuration());
        }
    }

    private void stopPolling() {
        handler.removeCallbacks(progressPoller);
    }

    private void startPolling() {
        if (cueIndex == -1) {
            reportProgress();
        }
        // Removing before posting keeps at most one poll pending, so calling start twice does not
        // double the 100 ms tick rate.
        handler.removeCallbacks(progressPoller);
        handler.postDelayed(progressPoller, 100);
    }

    public void startPlayback() {
        if (!enabled) {
            return;
        }
        if (adPlayback == null) {
            return;
        }
        // Forwards to AdPlayback.onContentComplete; it does nothing before a cue map is set or
        // after release.
        adPlayback.onContentComplete();
    }

    public void updatePlayhead(double time) {
        if (!enabled) {
            return;
        }
        if (adPlayback == null) {
            return;
        }
        // The time is narrowed to float before it is passed to AdPlayback.finishAd.
        adPlayback.finishAd((float) time);
    }

    public void setPlaybackOptions(int reuseMode,
                                   double nextAdPositionSec,
                                   double contentResumeSec,
                                   boolean skipPreRoll) {
        this.reuseMode = reuseMode;
        this.nextAdPositionSec = nextAdPositionSec;
        this.contentResumeSec = contentResumeSec;
        this.skipPreRoll = skipPreRoll;
    }

    public void setContentPosition(long prefetchMillis, int mediaLoadTimeoutMillis) {
        this.prefetchMillis = prefetchMillis;
        this.mediaLoadTimeoutMillis = mediaLoadTimeoutMillis;
    }

    public void setProgressProvider(ContentProgressProvider contentProgressProvider) {
        this.progressProvider = contentProgressProvider;
    }

    public void setCueMap(SortedMap<Float, List<String>> cueMap) {
        if (!enabled) {
            return;
        }
        if (cueMap == null) {
            return;
        }
        // Each call builds a new AdPlayback, and its cancel, discontinuity and play callbacks are
        // left empty, so only fetch requests leave this class.
        adPlayback = new AdPlayback(cueMap);
        adPlayback.setListener(new AdPlayback.CurrentPositionProvider() {
            @Override
            public void fetchAd(float cuePosition, int cueIndex, List<String> source) {
                // The listener is read when the callback runs, so setListener may be called before
                // or after setCueMap.
                if (listener != null) {
                    listener.onAdFetched(cuePosition, cueIndex, source);
                }
            }

            @Override
            public void cancelAd(float cuePosition, int cueIndex) {

            }

            @Override
            public void noAdAtPositionDiscontinuity() {

            }

            @Override
            public void playAd(float cuePosition, int cueIndex) {

            }
        });
    }

    public void setListener(AdFetchListener listener) {
        this.listener = listener;
    }

    public void release() {
        enabled = false;
        stopPolling();
        if (adPlayback != null) {
            // Detaching the listener first means that no callback AdPlayback makes while releasing
            // reaches the fetch forwarder.
            adPlayback.setListener(null);
            adPlayback.release();
        }
        adPlayback = null;
    }

    public void start() {
        if (!enabled) {
            return;
        }
        // adPlayback exists only after setCueMap got a non-null map, so start must follow a
        // successful VMAP load.
        com.google.android.exoplayer2.util.a.a(adPlayback, "開始前にvmapの読み込みが必要です");
        // Timeouts and options are copied only here, so values set after start reach AdPlayback
        // only on a later start.
        adPlayback.setTimeouts(prefetchMillis, mediaLoadTimeoutMillis);
        adPlayback.setPlaybackOptions(reuseMode, nextAdPositionSec, contentResumeSec, skipPreRoll);
        startPolling();
    }
}
