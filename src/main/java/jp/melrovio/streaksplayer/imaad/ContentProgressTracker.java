package jp.melrovio.streaksplayer.imaad;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.List;
import java.util.SortedMap;

/**
 * Polls content progress on the main looper every 100 ms and hands it to the cue manager, whose
 * fetch callbacks are forwarded to the listener.
 */
public class ContentProgressTracker {
    private int cueIndex = -1;
    private final Handler handler;
    /**
     * Kept in a field so the same Runnable instance can be removed from the handler.
     */
    private final Runnable progressPoller = this::startPolling;
    private ContentProgressProvider progressProvider;
    private AdPlayback adsManager;
    private AdFetchListener listener;
    private long contentTimeMs = 0;
    private int contentBreakIndex = 0;
    private double playAdsAfterTime = -1;
    private double maxAdDuration = -1;
    private int bitrateKbps = 0;
    private boolean disableUi = false;
    /**
     * Cleared by release and never set back, so playback, playhead, cue map and start calls become
     * no-ops afterwards.
     */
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
        // Until the provider has a playhead, this placeholder is not passed on to the cue manager.
        if (update == VideoProgressUpdate.VIDEO_TIME_NOT_READY) {
            return;
        }

        if (adsManager != null) {
            adsManager.updateProgress(update.getCurrentTime(), update.getDuration());
        }
    }

    private void stopPolling() {
        handler.removeCallbacks(progressPoller);
    }

    private void startPolling() {
        if (cueIndex == -1) {
            reportProgress();
        }
        // Removing first keeps only one pending poll even when start is called more than once.
        handler.removeCallbacks(progressPoller);
        handler.postDelayed(progressPoller, 100);
    }

    public void startPlayback() {
        if (!enabled) {
            return;
        }
        if (adsManager == null) {
            return;
        }
        adsManager.onContentComplete();
    }

    public void updatePlayhead(double time) {
        if (!enabled) {
            return;
        }
        if (adsManager == null) {
            return;
        }
        adsManager.finishAd((float) time);
    }

    /**
     * Only stored; start hands these to the cue manager, so values set after start are not
     * applied.
     */
    public void setPlaybackOptions(int bitrateKbps,
                                   double playAdsAfterTime,
                                   double maxAdDuration,
                                   boolean disableUi) {
        this.bitrateKbps = bitrateKbps;
        this.playAdsAfterTime = playAdsAfterTime;
        this.maxAdDuration = maxAdDuration;
        this.disableUi = disableUi;
    }

    /**
     * Like the playback options, this reaches the cue manager only in start.
     */
    public void setContentPosition(long contentTimeMs, int contentBreakIndex) {
        this.contentTimeMs = contentTimeMs;
        this.contentBreakIndex = contentBreakIndex;
    }

    public void setProgressProvider(ContentProgressProvider contentProgressProvider) {
        this.progressProvider = contentProgressProvider;
    }

    public void setCueMap(SortedMap<Float, List<String>> cueMap) {
        if (!enabled) {
            return;
        }
        // A null map keeps the current cue manager.
        if (cueMap == null) {
            return;
        }
        adsManager = new AdPlayback(cueMap);
        adsManager.setListener(new AdPlayback.CurrentPositionProvider() {
            @Override
            public void fetchAd(float cuePosition, int cueIndex, List<String> source) {
                // The listener is read when the callback fires, so setListener may be called
                // before or after setCueMap.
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
        // Disabled first so calls made during teardown are ignored; the cue listener is detached
        // before destroy so no fetch reaches the listener.
        enabled = false;
        stopPolling();
        if (adsManager != null) {
            adsManager.setListener(null);
            adsManager.release();
        }
        adsManager = null;
    }

    public void start() {
        if (!enabled) {
            return;
        }
        // adsManager exists only after setCueMap got a non-null map, so start must follow a
        // successful VMAP load.
        com.google.android.exoplayer2.util.a.a(adsManager, "開始前にvmapの読み込みが必要です");
        adsManager.setTimeouts(contentTimeMs, contentBreakIndex);
        adsManager.setPlaybackOptions(bitrateKbps, playAdsAfterTime, maxAdDuration, disableUi);
        startPolling();
    }
}
