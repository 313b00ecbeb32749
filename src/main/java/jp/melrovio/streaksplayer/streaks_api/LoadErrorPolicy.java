package jp.melrovio.streaksplayer.streaks_api;

import java.io.IOException;

/**
 * The retry policy of the thumbnail requests, under short names: the same rules as
 * {@link LoadErrorHandlingPolicy} with a minimum retry count of 3.
 */
public class LoadErrorPolicy {

    private static final int DEFAULT_MINIMUM_LOADABLE_RETRY_COUNT = 3;

    private final LoadErrorHandlingPolicy policy =
            new LoadErrorHandlingPolicy(DEFAULT_MINIMUM_LOADABLE_RETRY_COUNT);

    public LoadErrorPolicy() {
    }

    /** The number of errors a load of this data type may have before one is reported. */
    public int a(int dataType) {
        return policy.getMinimumLoadableRetryCount(dataType);
    }

    /** The delay before the next try, or {@link LoadErrorHandlingPolicy#NO_RETRY}. */
    public long b(int dataType, long loadDurationMs, IOException error, int errorCount) {
        return policy.getRetryDelayMs(dataType, loadDurationMs, error, errorCount);
    }
}
