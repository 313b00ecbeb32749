// Stand-in for the ExoPlayer 2.11.5 fork's Loader (`upstream.StreaksLoader`, with the nested
// Callback `b`, LoadErrorAction `c` and Loadable `e`). It runs one loadable at a time on a daemon
// worker thread named after the loader and calls the callback back on the looper of the thread
// that started the load (the main looper when that thread has none). On an error the callback's
// action decides: `a(reset, delay)` retries after the delay, `d` stops and keeps the error as fatal.
// `maybeThrowError()` throws the fatal error, or the current error once the error count exceeds
// the minimum retry count given to `a(...)`.
package com.google.android.exoplayer2.upstream;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class StreaksLoader {

    /** Stands for Loader.Loadable. */
    public interface e {
        void cancelLoad();

        void load() throws IOException, InterruptedException;
    }

    /** Stands for Loader.Callback; every method runs on the looper of the thread that started the load. */
    public interface b<T extends e> {
        void onLoadCompleted(T loadable, long elapsedRealtimeMs, long loadDurationMs);

        void onLoadCanceled(T loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released);

        c onLoadError(T loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount);
    }

    private static final int RETRY = 0;
    private static final int RETRY_RESET_ERROR_COUNT = 1;
    private static final int DONT_RETRY_FATAL = 3;
    private static final long TIME_UNSET = -9223372036854775807L;

    /** Stands for Loader.LoadErrorAction. */
    public static final class c {
        private final int type;
        private final long retryDelayMillis;

        private c(int type, long retryDelayMillis) {
            this.type = type;
            this.retryDelayMillis = retryDelayMillis;
        }
    }

    /** Do not retry; the error becomes fatal and is thrown by {@link #maybeThrowError()}. */
    public static final c d = new c(DONT_RETRY_FATAL, TIME_UNSET);

    /** Retry after retryDelayMillis (TIME_UNSET: a delay that grows with the error count). */
    public static c a(boolean resetErrorCount, long retryDelayMillis) {
        return new c(resetErrorCount ? RETRY_RESET_ERROR_COUNT : RETRY, retryDelayMillis);
    }

    /** A RuntimeException thrown by a loadable, handed on as an IOException. */
    private static final class UnexpectedLoaderException extends IOException {
        UnexpectedLoaderException(Throwable cause) {
            super("Unexpected " + cause.getClass().getSimpleName() + ": " + cause.getMessage(), cause);
        }
    }

    private final String threadName;
    @Nullable
    private ThreadPoolExecutor executor;
    @Nullable
    private volatile LoadTask<?> currentTask;
    @Nullable
    private volatile IOException fatalError;

    public StreaksLoader(String threadName) {
        this.threadName = threadName;
    }

    /** Starts loading; returns the start time (elapsedRealtime). */
    public <T extends e> long a(T loadable, b<T> callback, int defaultMinRetryCount) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        fatalError = null;
        long startTimeMs = SystemClock.elapsedRealtime();
        LoadTask<T> task = new LoadTask<>(new Handler(looper), loadable, callback, defaultMinRetryCount, startTimeMs);
        currentTask = task;
        task.execute();
        return startTimeMs;
    }

    /** Whether a load is in progress (including a pending retry). */
    public boolean d() {
        return currentTask != null;
    }

    /** Cancels the current load; onLoadCanceled follows on the callback's looper. */
    public void a() {
        LoadTask<?> task = currentTask;
        if (task != null) {
            task.cancel(false);
        }
    }

    /** Releases the loader: cancels the current load and delivers no further callbacks. */
    public void e() {
        LoadTask<?> task = currentTask;
        if (task != null) {
            task.cancel(true);
        }
        synchronized (this) {
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
        }
    }

    public void maybeThrowError() throws IOException {
        IOException fatal = fatalError;
        if (fatal != null) {
            throw fatal;
        }
        LoadTask<?> task = currentTask;
        if (task != null) {
            IOException error = task.currentError;
            if (error != null && task.errorCount > task.minRetryCount) {
                throw error;
            }
        }
    }

    private synchronized void submit(Runnable runnable) {
        if (executor == null) {
            ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), r -> {
                        Thread thread = new Thread(r, threadName);
                        thread.setDaemon(true);
                        return thread;
                    });
            pool.allowCoreThreadTimeOut(true);
            executor = pool;
        }
        executor.execute(runnable);
    }

    private final class LoadTask<T extends e> implements Runnable {
        private final Handler handler;
        private final T loadable;
        private final b<T> callback;
        final int minRetryCount;
        private final long startTimeMs;
        private final Runnable startRunnable = this::execute;

        @Nullable
        volatile IOException currentError;
        volatile int errorCount;
        private volatile boolean retryPending;
        private volatile boolean canceled;
        private volatile boolean released;
        @Nullable
        private volatile Thread executorThread;

        LoadTask(Handler handler, T loadable, b<T> callback, int minRetryCount, long startTimeMs) {
            this.handler = handler;
            this.loadable = loadable;
            this.callback = callback;
            this.minRetryCount = minRetryCount;
            this.startTimeMs = startTimeMs;
        }

        void execute() {
            retryPending = false;
            currentError = null;
            submit(this);
        }

        void cancel(boolean release) {
            released |= release;
            canceled = true;
            if (retryPending) {
                retryPending = false;
                handler.removeCallbacks(startRunnable);
                if (!release) {
                    handler.post(() -> finishCanceled(false));
                }
            } else {
                loadable.cancelLoad();
                Thread thread = executorThread;
                if (thread != null) {
                    thread.interrupt();
                }
            }
            if (release) {
                finishCanceled(true);
            }
        }

        private void finishCanceled(boolean release) {
            if (currentTask == this) {
                currentTask = null;
            }
            long now = SystemClock.elapsedRealtime();
            callback.onLoadCanceled(loadable, now, now - startTimeMs, release);
        }

        @Override
        public void run() {
            executorThread = Thread.currentThread();
            IOException error = null;
            try {
                if (!canceled) {
                    loadable.load();
                }
            } catch (IOException e) {
                error = e;
            } catch (InterruptedException e) {
                if (!canceled) {
                    error = new UnexpectedLoaderException(e);
                }
            } catch (RuntimeException e) {
                error = new UnexpectedLoaderException(e);
            } catch (Error e) {
                handler.post(() -> {
                    throw e;
                });
                throw e;
            } finally {
                executorThread = null;
                Thread.interrupted();
            }
            IOException result = error;
            handler.post(() -> finish(result));
        }

        /** On the callback's looper, after load() returned. */
        private void finish(@Nullable IOException error) {
            if (released) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            long duration = now - startTimeMs;
            if (canceled) {
                finishCanceled(false);
                return;
            }
            if (error == null) {
                currentTask = null;
                callback.onLoadCompleted(loadable, now, duration);
                return;
            }
            currentError = error;
            errorCount++;
            c action = callback.onLoadError(loadable, now, duration, error, errorCount);
            if (released || canceled) {
                return;
            }
            if (action.type == DONT_RETRY_FATAL) {
                fatalError = error;
                currentTask = null;
                return;
            }
            if (action.type == RETRY_RESET_ERROR_COUNT) {
                errorCount = 1;
            }
            long delay = action.retryDelayMillis != TIME_UNSET
                    ? action.retryDelayMillis : Math.min((errorCount - 1) * 1000L, 5000L);
            if (delay <= 0) {
                execute();
            } else {
                retryPending = true;
                handler.postDelayed(startRunnable, delay);
            }
        }
    }
}
