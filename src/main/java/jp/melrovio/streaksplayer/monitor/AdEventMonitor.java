package jp.melrovio.streaksplayer.monitor;

import jp.melrovio.streaksplayer.model.STRAd;

/**
 * Ad hooks of a monitor: the ads loader and the players report ad breaks, ads and ad errors here.
 * Each name hands on to the MonitorAdListener report method of the same meaning.
 */
public interface AdEventMonitor extends MonitorAdListener {
    default void onAdBreakStarted(String breakId, float offset, String breakType) {
        reportMetric(breakId, offset, breakType);
    }

    default void onAdBreakEnded(String breakId, float offset, String breakType) {
        reportValue(breakId, offset, breakType);
    }

    default void onAdBreakStart(String timeOffset) {
        reportError(timeOffset);
    }

    default void onAdBreakEnd(String timeOffset) {
        reportTag(timeOffset);
    }

    default void onAdBreakStarted(String timeOffset) {
        reportError(timeOffset);
    }

    default void onAdBreakEnded(String timeOffset) {
        reportTag(timeOffset);
    }

    default void onAdStarted(STRAd ad) {
        reportAd(ad);
    }

    default void onAdStopped(STRAd ad) {
        endAd(ad);
    }

    default void onAdPlay(STRAd ad) {
        reportAd(ad);
    }

    default void onAdImpression(STRAd ad) {
        reportAd(ad);
    }

    default void onAdCompleted(STRAd ad) {
        endAd(ad);
    }

    default void reportAdError(String message, String breakId, String adId) {
        reportEvent(message, breakId, adId);
    }
}
