// Stand-in for the Google IMA SDK (the ad service); only what this project calls. See AdsLoader and AdsManager.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays its one linear ad through the project's VideoAdPlayer once started: LOADED and
 * CONTENT_PAUSE_REQUESTED, then loadAd and playAd. Then it follows the VideoAdPlayer's callbacks for
 * that ad: the first progress of onAdProgress past 0 gives STARTED, later progress AD_PROGRESS (each
 * time the ad's time has gone on) and the quartiles, onPause PAUSED, onResume RESUMED, onEnded
 * COMPLETED and onError an AdErrorEvent; an ended ad is then stopped (stopAd), and CONTENT_RESUME_REQUESTED and
 * ALL_ADS_COMPLETED follow. pause, resume and skip act through the VideoAdPlayer (pauseAd, playAd,
 * and SKIPPED then stopAd). All on the main looper; destroy stops it.
 */
public class AdsManager {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final List<AdEvent.AdEventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final VideoAdPlayer videoAdPlayer;
    private final Ad ad;
    private final AdMediaInfo adMediaInfo;
    private AdsRenderingSettings renderingSettings;
    private Ad currentAd;
    private boolean started;
    private boolean destroyed;
    /** From playAd until the ad is stopped. */
    private boolean playing;
    private boolean adStarted;
    private int quartilesSent;
    /** Ad time of the last AD_PROGRESS, s. */
    private float lastProgressTime;

    private final VideoAdPlayer.VideoAdPlayerCallback callback = new VideoAdPlayer.VideoAdPlayerCallback() {
        @Override
        public void onPlay(AdMediaInfo info) {
            // STARTED waits for the ad's time to go on (onAdProgress), as the ad may still load.
        }

        @Override
        public void onResume(AdMediaInfo info) {
            if (info == adMediaInfo && playing) {
                fire(AdEvent.AdEventType.RESUMED, ad);
            }
        }

        @Override
        public void onPause(AdMediaInfo info) {
            if (info == adMediaInfo && playing) {
                fire(AdEvent.AdEventType.PAUSED, ad);
            }
        }

        @Override
        public void onError(AdMediaInfo info) {
            if (info != adMediaInfo || !playing || destroyed) {
                return;
            }
            AdErrorEvent event = new AdErrorEvent(new AdError(AdError.AdErrorType.PLAY,
                    AdError.AdErrorCode.VIDEO_PLAY_ERROR, "The ad could not be played"));
            for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                listener.onAdError(event);
            }
            endAd(null);
        }

        @Override
        public void onEnded(AdMediaInfo info) {
            if (info == adMediaInfo) {
                endAd(AdEvent.AdEventType.COMPLETED);
            }
        }

        @Override
        public void onBuffering(AdMediaInfo info) {
        }

        @Override
        public void onAdProgress(AdMediaInfo info, VideoProgressUpdate progress) {
            if (info != adMediaInfo || !playing || progress == VideoProgressUpdate.VIDEO_TIME_NOT_READY
                    || progress.getDuration() <= 0) {
                return;
            }
            if (!adStarted && progress.getCurrentTime() > 0) {
                adStarted = true;
                fire(AdEvent.AdEventType.STARTED, ad);
            }
            if (adStarted && progress.getCurrentTime() > lastProgressTime) {
                lastProgressTime = progress.getCurrentTime();
                fire(AdEvent.AdEventType.AD_PROGRESS, ad);
            }
            AdEvent.AdEventType[] quartiles = {AdEvent.AdEventType.FIRST_QUARTILE,
                    AdEvent.AdEventType.MIDPOINT, AdEvent.AdEventType.THIRD_QUARTILE};
            while (playing && quartilesSent < 3
                    && progress.getCurrentTime() >= progress.getDuration() * (quartilesSent + 1) / 4) {
                fire(quartiles[quartilesSent++], ad);
            }
        }
    };

    AdsManager(VideoAdPlayer videoAdPlayer, Ad ad, AdMediaInfo adMediaInfo) {
        this.videoAdPlayer = videoAdPlayer;
        this.ad = ad;
        this.adMediaInfo = adMediaInfo;
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.remove(listener);
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void removeAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.remove(listener);
    }

    public void init(AdsRenderingSettings renderingSettings) {
        this.renderingSettings = renderingSettings;
    }

    public void start() {
        if (started || destroyed) {
            return;
        }
        started = true;
        handler.post(this::playAd);
    }

    private void playAd() {
        currentAd = ad;
        fire(AdEvent.AdEventType.LOADED, ad);
        fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED, null);
        if (destroyed) {
            return;
        }
        playing = true;
        videoAdPlayer.addCallback(callback);
        videoAdPlayer.loadAd(adMediaInfo, ad.getAdPodInfo());
        videoAdPlayer.playAd(adMediaInfo);
    }

    /** The ad's last event (if any) while it is the current ad, then stopAd and back to content. */
    private void endAd(AdEvent.AdEventType lastEvent) {
        if (!playing || destroyed) {
            return;
        }
        playing = false;
        if (lastEvent != null) {
            fire(lastEvent, ad);
        }
        videoAdPlayer.removeCallback(callback);
        videoAdPlayer.stopAd(adMediaInfo);
        currentAd = null;
        fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED, null);
        fire(AdEvent.AdEventType.ALL_ADS_COMPLETED, null);
    }

    private void fire(AdEvent.AdEventType type, Ad eventAd) {
        if (destroyed) {
            return;
        }
        AdEvent event = new AdEvent(type, eventAd);
        for (AdEvent.AdEventListener listener : eventListeners) {
            listener.onAdEvent(event);
        }
    }

    public void destroy() {
        destroyed = true;
        playing = false;
        currentAd = null;
        handler.removeCallbacksAndMessages(null);
        videoAdPlayer.removeCallback(callback);
    }

    public void pause() {
        if (playing && !destroyed) {
            videoAdPlayer.pauseAd(adMediaInfo);
        }
    }

    public void resume() {
        if (playing && !destroyed) {
            videoAdPlayer.playAd(adMediaInfo);
        }
    }

    public void skip() {
        endAd(AdEvent.AdEventType.SKIPPED);
    }

    /** The ad while it plays, else null. */
    public Ad getCurrentAd() {
        return currentAd;
    }

    /** A request is answered with one ad that plays at once: a pre-roll. */
    public List<Float> getAdCuePoints() {
        return Collections.singletonList(0f);
    }
}
