package jp.melrovio.streaksplayer.monitor;

import jp.melrovio.streaksplayer.model.STRAd;

/**
 * Ad hooks of a monitor: the ads loader and the players report ad breaks, ads and ad errors here.
 * Every callback defaults to a no-op, so implementers override only what they need.
 */
public interface AdEventMonitor {
    default void onAdBreakStarted(String breakId, float offset, String breakType) {
        // NOP
    }

    default void onAdBreakEnded(String breakId, float offset, String breakType) {
        // NOP
    }

    default void onAdBreakStart(String timeOffset) {
        // NOP
    }

    default void onAdBreakEnd(String timeOffset) {
        // NOP
    }

    default void onAdBreakStarted(String timeOffset) {
        // NOP
    }

    default void onAdBreakEnded(String timeOffset) {
        // NOP
    }

    default void onAdStarted(STRAd ad) {
        // NOP
    }

    default void onAdStopped(STRAd ad) {
        // NOP
    }

    default void onAdPlay(STRAd ad) {
        // NOP
    }

    default void onAdStop(STRAd ad) {
        // NOP
    }

    default void onAdImpression(STRAd ad) {
        // NOP
    }

    default void onAdCompleted(STRAd ad) {
        // NOP
    }

    default void onAdError(String message, String breakId, String adId) {
        // NOP
    }

    default void reportAdError(String message, String breakId, String adId) {
        // NOP
    }
}
