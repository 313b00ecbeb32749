// Stand-in for the Google IMA SDK (the ad service); only what this project calls. See AdsLoader and AdsManager.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays its one linear ad through the project's VideoAdPlayer once started: loadAd and playAd, then
 * stopAd when the ad's Duration has passed, with LOADED, CONTENT_PAUSE_REQUESTED, STARTED, the
 * quartiles, COMPLETED, CONTENT_RESUME_REQUESTED and ALL_ADS_COMPLETED, all on the main looper.
 * Nothing else is scripted: pause, resume and skip change nothing, and destroy stops it.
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
        long durationMs = (long) (ad.getDuration() * 1000);
        currentAd = ad;
        fire(AdEvent.AdEventType.LOADED, ad);
        fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED, null);
        if (destroyed) {
            return;
        }
        videoAdPlayer.loadAd(adMediaInfo, ad.getAdPodInfo());
        videoAdPlayer.playAd(adMediaInfo);
        fire(AdEvent.AdEventType.STARTED, ad);
        handler.postDelayed(() -> fire(AdEvent.AdEventType.FIRST_QUARTILE, ad), durationMs / 4);
        handler.postDelayed(() -> fire(AdEvent.AdEventType.MIDPOINT, ad), durationMs / 2);
        handler.postDelayed(() -> fire(AdEvent.AdEventType.THIRD_QUARTILE, ad), durationMs * 3 / 4);
        handler.postDelayed(this::endAd, durationMs);
    }

    private void endAd() {
        videoAdPlayer.stopAd(adMediaInfo);
        fire(AdEvent.AdEventType.COMPLETED, ad);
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
        currentAd = null;
        handler.removeCallbacksAndMessages(null);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void skip() {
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
