package jp.melrovio.streaksplayer.monitor;

/**
 * Every callback defaults to a no-op, so implementers override only what they need.
 */
public interface ProgressListener {
    default void onTick(long totalBufferedDuration) {
        // NOP
    }

    default void onRange(long startPosition, long bufferedPosition) {
        // NOP
    }

    default void onPlayhead(long position) {
        // NOP
    }
}
