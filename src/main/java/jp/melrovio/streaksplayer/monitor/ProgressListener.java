/*
 * Declares progress callbacks with empty default bodies, so implementers override only those they
 * need.
 */
package jp.melrovio.streaksplayer.monitor;

public interface ProgressListener {
    default void onTick(long nowMillis) {
        // NOP
    }

    default void onRange(long positionMs, long nowMillis) {
        // NOP
    }

    default void onPlayhead(long nowMillis) {
        // NOP
    }
}
