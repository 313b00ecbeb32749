/*
 * Base class for API calls over HTTP: a subclass builds the request for its settings in
 * getLoadable, usually with makeGetLoadable or makePostLoadable, and turns the response body into
 * a model in parse. getModel starts a StreaksLoader on that request and reports the outcome
 * through a Callback. The callback is posted to the handler built from the constructor's looper.
 * Headers come from makeHeaders, which subclasses extend to add keys. The returned LoadHandle
 * keeps the loader so the caller can stop the load later.
 */
package jp.melrovio.streaksplayer.streaks_api.request;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.exoplayer2.upstream.StreaksHttpDataSource;
import com.google.android.exoplayer2.upstream.StreaksLoader;
import com.google.android.exoplayer2.upstream.h;
import com.google.android.exoplayer2.upstream.n;
import com.google.android.exoplayer2.upstream.r;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import jp.melrovio.streaksplayer.streaks_api.LoadErrorHandlingPolicy;
import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;
import jp.melrovio.streaksplayer.util.STRUtil;

/**
 * APIコールのベースクラス
 */
public abstract class ApiRequest<T extends StreaksApiSettings, V> implements r.a<V> {
    public static final String TAG = "f";

    /**
     * Every Callback call and the delayed error check in getModel run on this handler, so results
     * reach the caller on the looper's thread.
     */
    protected final Handler       handler;
    /**
     * Gives the retry delay for each load error and the minimum retry count passed when the load
     * starts; it is protected and not final, so a subclass can replace it.
     */
    protected LoadErrorHandlingPolicy errorHandlingPolicy;

    public ApiRequest(Looper looper){
        super();
        // A null looper falls back to the main looper, so callbacks then run on the UI thread.
        this.handler = new Handler(looper != null ? looper : Objects.requireNonNull(Looper.getMainLooper()));
        this.errorHandlingPolicy = new LoadErrorHandlingPolicy(2);
    }

    /**
     * Called once per getModel call to build the request that the loader runs, with this::parse
     * bound as the parser.
     */
    public abstract r<V> getLoadable(T settings);

    /**
     * Subclasses report parse failures as IOException, the only checked exception this signature
     * allows.
     */
    @Override
    public abstract V parse(Uri uri, InputStream inputStream) throws IOException;

    /**
     * Delivers the outcome of getModel; both methods are invoked through the handler, never
     * directly from the loader.
     */
    public interface Callback<T> {
        void onSuccess(T model);
        void onFail(Exception e);
    }

    /**
     * Returned by getModel so the caller can stop a load; cancel ends with loader.e(), the same
     * call getModel makes before reporting success or failure.
     */
    public static class LoadHandle {
        private final StreaksLoader loader;

        public LoadHandle(StreaksLoader loader){
            this.loader = loader;
        }

        public void cancel() {
            if (loader.d()) {
                loader.a();
            }
            loader.e();
        }
    }

    /**
     * With a null callback the result is dropped; posting moves the call off the thread the loader
     * calls back on.
     */
    private void postSuccess(Callback<V> callback, V model) {
        if (callback != null) {
            handler.post(() -> callback.onSuccess(model));
        }
    }

    private void postFail(Callback<V> callback, Exception e) {
        if (callback != null) {
            handler.post(() -> callback.onFail(e));
        }
    }

    /**
     * Builds the request, names the loader after the runtime class (for example
     * "Loader:MediaRequest-" followed by loadable.a_4.a_4, or nothing when a_4 is null), starts it
     * and returns a handle at once without waiting for the result.
     */
    public LoadHandle getModel(T settings, Callback<V> callback) {
        // The runtime subclass name, e.g. "EpgRequest", so the messages below name the concrete
        // request.
        String tag = ApiRequest.this.getClass().getSimpleName();
        r<V> loadable = getLoadable(settings);
        StreaksLoader loader = new StreaksLoader("Loader:" + ApiRequest.this.getClass().getSimpleName() + "-" + (loadable.a_4 != null ? loadable.a_4.a_4 : ""));
        try {
            loader.a(loadable, new StreaksLoader.b<r<V>>(){
                @Override
                public void onLoadCompleted(r<V> loadable, long elapsedRealtimeMs, long loadDurationMs) {
                    String message = tag + " 通信成功 result:" + loadable.c() + ", url:" + loadable.a_4.a_4;
                    // The loader is ended before the success is posted, so the callback runs after
                    // this loader is finished with.
                    loader.e();
                    postSuccess(callback, loadable.c());
                }
                @Override
                public StreaksLoader.c onLoadError( r<V> loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
                    // The delay depends on errorCount, so successive errors can get different
                    // delays; a result equal to NO_RETRY marks the error as fatal.
                    long retryDelayMs = errorHandlingPolicy.getRetryDelayMs(loadable.b, loadDurationMs, error, errorCount);
                    boolean fatal = retryDelayMs == LoadErrorHandlingPolicy.NO_RETRY;
                    // 100 ms after each error the handler asks the loader to rethrow its error;
                    // only if that throws is the loader ended and onFail posted, so an error that
                    // does not throw there produces no callback at that point.
                    handler.postDelayed(() -> {
                        try {
                            loader.maybeThrowError();
                        } catch (Exception e) {
                            String failMessage = tag + " エラー発見。コールバックを発行して終了する。" + e;
                            loader.e();
                            postFail(callback, e);
                        }
                    }, 100);
                    String msg = tag + " 通信失敗 uri:" + loadable.a_4.a_4 + ", errorCount:" + errorCount + ", retryDelayMs:" + retryDelayMs + ", error:" + error;
                    // The fatal flag chooses which decision goes back to the loader; the non-fatal
                    // one carries retryDelayMs.
                    return fatal ? StreaksLoader.d : StreaksLoader.a(false, retryDelayMs);
                }
                @Override
                public void onLoadCanceled(r<V> loadable, long elapsedRealtimeMs,  long loadDurationMs, boolean released) {
                    String message = tag + " キャンセルされた";
                }
            }, errorHandlingPolicy.getMinimumLoadableRetryCount(10001));
        } catch (Exception e) {
            // A synchronous failure while starting the load ends the loader and reports onFail;
            // the handle below is still returned.
            String message = tag + " エラーキャッチ。終了する。";
            loader.e();
            postFail(callback, e);
        }

        return new LoadHandle(loader);
    }

    /**
     * Builds a GET request: the user agent comes from settings or the default, timeouts and
     * redirects come from settings, and each header from makeHeaders is set on the data source
     * before the request is wrapped with this::parse.
     */
    protected r<V> makeGetLoadable(String uri, T settings) {
        String userAgent = settings.getUserAgent();
        // TextUtils.isEmpty is true for both null and "", so either one falls back to the default
        // user agent.
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = STRUtil.getDefaultUserAgent(null);
        }
        n dataSourceFactory = new n(userAgent, settings.getConnectTimeoutMs(), settings.getReadTimeoutMs(),settings.isFollowRedirects());
        StreaksHttpDataSource dataSource = dataSourceFactory.a();
        Map<String, String> headers = makeHeaders(settings);
        // A null map adds no headers; an entry with a null value is skipped, e.g.
        // {"X-Streaks-Client": null} sets nothing.
        if (headers != null) {
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                if (value == null) {
                    continue;
                }
                dataSource.a(key, value);
            }
        }
        // 1: GET
        h dataSpec = new h(Uri.parse(uri), null, 1, null, 0L, 0L, -1L, null, 1);
        return new r<V>(dataSource, dataSpec, 10001, this::parse);
    }

    /**
     * ヘッダーの作成。オーバーライド可能。
     */
    protected Map<String, String> makeHeaders(T settings) {
        // A null map is handled by both request builders as "no extra headers".
        if (settings == null) {
            return null;
        }
        // インスタンス設定等を元にヘッダーを組み立てる。
        Map<String, String> headers = new HashMap<>();
        // Only a non-null client value is added; subclasses put more keys into the returned
        // HashMap, so it has to stay mutable.
        if (settings.getStreaksClient() != null) {
            headers.put("X-Streaks-Client", settings.getStreaksClient());
        }
        return headers;
    }

    /**
     * Same setup as makeGetLoadable, plus a JSON body and a Content-Type header; with a null
     * bodyJson the body stays null but the header is still set.
     */
    protected r<V> makePostLoadable(String uri, T settings, JsonObject bodyJson) {
        String userAgent = settings.getUserAgent();
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = STRUtil.getDefaultUserAgent(null);
        }
        n dataSourceFactory = new n(userAgent, settings.getConnectTimeoutMs(), settings.getReadTimeoutMs(),settings.isFollowRedirects());
        StreaksHttpDataSource dataSource = dataSourceFactory.a();
        Map<String, String> headers = makeHeaders(settings);
        if (headers != null) {
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                if (value == null) {
                    continue;
                }
                dataSource.a(key, value);
            }
        }
        byte[] postBody = null;
        try {
            if (bodyJson != null) {
                // The JSON is sent in its compact toString form, e.g. {"id":"x"}, encoded as UTF-8
                // bytes.
                postBody = bodyJson.toString().getBytes(Charset.forName("UTF-8"));
            }
            dataSource.a("Content-Type", "application/JSON; charset=utf-8");
        } catch (Exception e) {
        }

        // 2: POST
        h dataSpec = new h(Uri.parse(uri), null, 2, postBody, 0L, 0L, -1L, null, 1);
        return new r<>(dataSource, dataSpec, 10001, this::parse);
    }


}
