package jp.melrovio.streaksplayer.monitor;

import jp.melrovio.streaksplayer.model.STRAd;

/**
 * Ad hooks of a monitor. The players call the on* names; each hands on to one of the report
 * methods that the monitor implements.
 */
public interface MonitorAdListener {
    /** Ad break start. */
    void reportMetric(String breakId, float offset, String breakType);

    /** Ad break end. */
    void reportValue(String breakId, float offset, String breakType);

    /** Ad break start, known by its time offset only. */
    void reportError(String timeOffset);

    /** Ad break end, known by its time offset only. */
    void reportTag(String timeOffset);

    /** Ad start. */
    void reportAd(STRAd ad);

    /** Ad end. */
    void endAd(STRAd ad);

    /** Ad error. */
    void reportEvent(String message, String breakId, String adId);

    default void onAdBreakStart(String breakId, float offset, String breakType) {
        reportMetric(breakId, offset, breakType);
    }

    default void onAdBreakEnd(String breakId, float offset, String breakType) {
        reportValue(breakId, offset, breakType);
    }

    default void onAdStart(STRAd ad) {
        reportAd(ad);
    }

    default void onAdStop(STRAd ad) {
        endAd(ad);
    }

    default void onAdError(String message, String breakId, String adId) {
        reportEvent(message, breakId, adId);
    }
}
