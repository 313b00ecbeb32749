package jp.melrovio.streaksplayer.streaks_api;

import com.google.android.exoplayer2.StreaksParserException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Retry policy for the loads made through StreaksLoader (API requests, downloads, monitoring).
 * Data that cannot be parsed and files that do not exist are not retried; every other error is
 * retried after a delay that grows by one second per error, up to five seconds. The loader reports
 * the error once it has failed more often than the minimum retry count.
 */
public class LoadErrorHandlingPolicy {

    /** Returned by the delay methods when the load must not be retried (C.TIME_UNSET). */
    public static final long NO_RETRY = -9223372036854775807L;

    private static final long MAX_RETRY_DELAY_MS = 5000;

    private final int minimumLoadableRetryCount;

    /**
     * @param minimumLoadableRetryCount the number of errors a load may have before the loader
     *                                  reports one
     */
    public LoadErrorHandlingPolicy(int minimumLoadableRetryCount) {
        this.minimumLoadableRetryCount = minimumLoadableRetryCount;
    }

    /**
     * The delay before the next try, or {@link #NO_RETRY}.
     *
     * @param errorCount the number of errors of this load so far, this one included
     */
    public long getRetryDelayMs(int dataType, long loadDurationMs, IOException error, int errorCount) {
        if (error instanceof StreaksParserException || error instanceof FileNotFoundException) {
            return NO_RETRY;
        }
        return Math.min((errorCount - 1) * 1000L, MAX_RETRY_DELAY_MS);
    }

    /** The same as {@link #getRetryDelayMs}. */
    public long getRetryDelayMsFor(int dataType, long loadDurationMs, IOException error, int errorCount) {
        return getRetryDelayMs(dataType, loadDurationMs, error, errorCount);
    }

    /** The number of errors a load of this data type may have before one is reported. */
    public int getMinimumLoadableRetryCount(int dataType) {
        return minimumLoadableRetryCount;
    }

    /** The same as {@link #getMinimumLoadableRetryCount}. */
    public int getMinimumRetryCount(int dataType) {
        return getMinimumLoadableRetryCount(dataType);
    }
}
