package jp.melrovio.streaksplayer.streaks_api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.request.ApiRequest;
import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;

/**
 * Runs the request of one STREAKS API, once or again and again, and hands each result to the
 * subclass's request callback, which fans it out to the registered callbacks.
 * Requests and results live on the looper of the thread that made the fetcher (the main looper
 * when that thread has none).
 */
public abstract class BaseFetcher<S extends StreaksApiSettings, C extends StreaksApiCallback, M> {
    final CopyOnWriteArrayList<C> callbacks = new CopyOnWriteArrayList<>();
    final Handler handler;
    /**
     * The settings of the latest fetch; null before the first one.
     */
    volatile S settings;

    private long interval = -1;
    private ApiRequest.LoadHandle loadHandle;
    /**
     * Marks the current load, so that a result of a load that was stopped or replaced is dropped.
     */
    private Object currentLoad;
    private final Runnable refetchRunnable = this::load;

    BaseFetcher() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    abstract ApiRequest.Callback<M> getRequestCallback();

    abstract ApiRequest<S, M> createRequest();

    /**
     * Cancels what runs and fetches with these settings. An interval above 0 fetches again that
     * many ms after each result, success or failure; -1 fetches once.
     */
    public void fetch(S settings, long interval) {
        stop();
        this.settings = settings;
        this.interval = interval;
        load();
    }

    private void load() {
        final Object load = new Object();
        currentLoad = load;
        final ApiRequest.Callback<M> callback = getRequestCallback();
        loadHandle = createRequest().getModel(settings, new ApiRequest.Callback<M>() {
            @Override
            public void onSuccess(M model) {
                if (currentLoad != load) return;
                callback.onSuccess(model);
                scheduleNext(load);
            }

            @Override
            public void onFail(Exception e) {
                if (currentLoad != load) return;
                callback.onFail(e);
                scheduleNext(load);
            }
        });
    }

    private void scheduleNext(Object load) {
        // A callback may have stopped or restarted the fetch.
        if (currentLoad == load && interval > 0) {
            handler.postDelayed(refetchRunnable, interval);
        }
    }

    /**
     * Cancels the running load and the next fetch. The callbacks stay registered.
     */
    public void stop() {
        currentLoad = null;
        handler.removeCallbacks(refetchRunnable);
        if (loadHandle != null) {
            loadHandle.cancel();
            loadHandle = null;
        }
    }

    public void destroy() {
        stop();
        callbacks.clear();
    }

    public void addCallback(C callback) {
        callbacks.addIfAbsent(callback);
    }

    public void removeCallback(C callback) {
        callbacks.remove(callback);
    }
}
