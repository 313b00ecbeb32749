/*
 * Sends monitoring values to a host as query parameters on a URL and reports the outcome through a
 * RequestCallback. buildUrl joins the host, a path and one query parameter per map entry;
 * toJsonValue, toJsonArray and toJsonObject turn numbers, booleans, string arrays and nested maps
 * into text. send builds a new StreaksLoader for each request and runs it with a
 * LoadErrorHandlingPolicy and a ResponseParser. Completion, or an error found after a load
 * failure, goes to notifyResult, which posts the callback through the Handler made in the
 * constructor. In debug mode the URL is built but nothing is loaded, and success is reported.
 */
package jp.melrovio.streaksplayer.monitor;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.exoplayer2.StreaksParserException;
import com.google.android.exoplayer2.upstream.StreaksLoader;
import com.google.android.exoplayer2.upstream.n;
import com.google.android.exoplayer2.upstream.r;
import com.google.android.exoplayer2.util.c0;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import jp.melrovio.streaksplayer.streaks_api.LoadErrorHandlingPolicy;

/**
 * モニタリング送信処理
 */
public class MonitorRequester {

    public static final String TAG = "d";
    private final Handler handler;
    private final String host;
    private final String userAgent;
    private LoadErrorHandlingPolicy retryPolicy;

    /** trueにすると、デバッグモードとなり実際には送信せずに成功として通知します。 */
    private boolean debugMode = false;

    /**
     * @param host モニタリングの送信先ホスト
     */
    public MonitorRequester(String host, String userAgent) {
        this.host = host;
        this.userAgent = userAgent;
        // new Handler() binds to the Looper of the constructing thread, so the object must be
        // created on a thread that has one, and every callback runs on that thread.
        this.handler = new Handler();
    }

    /**
     * マップをJSON形式に変換する。
     */
    private String toJsonObject(Map values) {

        StringBuilder builder = new StringBuilder();
        // Keys that are not String are skipped. So are values that toJsonValue turns into null,
        // such as null, a Double or a primitive array. An empty result returns null, not {}.
        for (Object o : values.keySet()) {
            if (!(o instanceof String)) {
                continue;
            }

            String key = (String) o;
            String value = toJsonValue(values.get(key));
            if (value == null) {
                continue;
            }

            if (builder.length() != 0) {
                builder.append(",");
            }

            // For a map with n=5 and m holding a=x, the parts are "n":"5" and "m":{"a":"x"}.
            // Numbers and booleans are quoted too, and a String that starts with { is still quoted
            // because of the instanceof check.
            boolean encodedQuote = true;

            // Only a map or an array is written as it is; text is quoted, with its quotes and
            // backslashes escaped.
            if (!(values.get(key) instanceof String) && (value.startsWith("{") || value.startsWith("["))) {
                encodedQuote = false;
            }

            builder.append('"').append(key).append('"').append(":");
            if (encodedQuote) {
                builder.append('"');
            }

            builder.append(encodedQuote ? escapeText(value) : value);

            if (encodedQuote) {
                builder.append('"');
            }
        }
        if (builder.length() != 0) {
            return "{" + builder.toString() + "}";
        }
        return null;
    }

    /**
     * 配列をJSON形式に変換する。
     */
    private String toJsonArray(Object[] values) {

        StringBuilder builder = new StringBuilder();
        for (Object o : values) {
            String value = toJsonValue(o);
            // Every element is quoted and escaped, nested maps included, and null or empty
            // elements are dropped; when all are dropped the result is an empty string rather than
            // [].
            if (!TextUtils.isEmpty(value)) {
                builder.append((builder.length() == 0) ? "[" : ",");
                builder.append('"').append(escapeText(value)).append('"');
            }
        }
        if (builder.length() != 0) builder.append("]");
        return builder.toString();
    }

    /**
     * Escapes the backslashes and quotes of a text value written inside quotes.
     */
    private static String escapeText(String value) {
        // Backslashes are doubled first so the backslash added before each quote is not doubled
        // again: a"b becomes a\"b and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * リクエストを中止します。
     */
    private void cancelLoad(StreaksLoader loader) {
        if (loader != null) {
            loader.e();
        }
    }

    /**
     * BooleanやIntなどの値、文字列配列、マップか判定する。
     *
     * @param obj 変数
     * @return 該当する場合はtrue、それ以外はfalse
     */
    private boolean isSimpleValue(Object obj) {
        // A plain String is not included here; buildUrl handles it in a branch of its own.
        return (obj instanceof Integer) || (obj instanceof Long) || (obj instanceof Boolean) || (obj instanceof Float) || (obj instanceof String[]) || (obj instanceof Map);
    }

    /**
     * 変数を文字列型へ汎用変換する。
     *
     * @param obj 変数
     * @return 文字列
     */
    private String toJsonValue(Object obj) {
        try {
            // Arrays are checked before Map and String, so a String[] goes to toJsonArray, while
            // an int[] fails the Object[] cast and yields null.
            if ((obj instanceof Integer) || (obj instanceof Long) || (obj instanceof Boolean) || (obj instanceof Float)) {

                return String.valueOf(obj);
            } else if (obj.getClass().isArray()) {

                return toJsonArray((Object[]) obj);
            } else if (obj instanceof Map) {

                return toJsonObject((Map) obj);
            }

            // Any other type, such as Double, fails this cast. That exception, like the
            // NullPointerException from getClass() on null, is caught, and null is returned.
            return (String) obj;
        } catch (Exception e) {

            String message = "String型へ変換失敗 value:" + obj;
            return null;
        }
    }

    /**
     * リクエストの処理結果を通知します。
     *
     * @param isSuccess 成功した場合true
     */
    private void notifyResult(StreaksLoader loader, RequestCallback callback, boolean isSuccess) {
        // The send's own loader is cancelled before callbacks, whether the result is success or
        // failure.
        cancelLoad(loader);

        if (callback == null) {
            return;
        }

        // Callbacks are posted rather than run directly, so they always run on the Handler's
        // thread.
        handler.post(() -> {
            if (isSuccess) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        });
    }

    /**
     * @param path   送信パス
     * @param values 変数のマップ
     * @param cb     通知コールバック
     */
    public void send(String path, Map<String, Object> values, RequestCallback cb) {

        // Each send has its own loader and callback, so sends that overlap do not touch each
        // other's. The retry policy, which holds no state, is shared and replaced by each send.
        final StreaksLoader loader = new StreaksLoader("MonitorRequest-" + path);
        this.retryPolicy = new LoadErrorHandlingPolicy(3);

        // 配信URLの作成
        String url = buildUrl(path, values);
        Uri uri = Uri.parse(url);

        if (debugMode) {
            // デバッグモードの場合は送信せずに成功として通知する。
            String message = "debugモード " + uri;
            // Debug mode still creates the loader, and notifyResult cancels it before reporting
            // success.
            notifyResult(loader, cb, true);
            return;
        }

        r<String> loadable = new r<>(
                new n(userAgent).a(),
                uri,
                10001,
                new ResponseParser());

        // リクエスト実行
        try {
            loader.a(loadable, new StreaksLoader.b<r<String>>() {
                @Override
                public void onLoadCompleted(r<String> loadable, long elapsedRealtimeMs, long loadDurationMs) {
                    // Success is reported whatever text ResponseParser returned.
                    notifyResult(loader, cb, true);
                }

                // A cancelled load sends no callback.
                @Override
                public void onLoadCanceled(r<String> loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
                }

                @Override
                public StreaksLoader.c onLoadError(r<String> loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
                    long nextSleepTimeMs = retryPolicy.getRetryDelayMsFor(loadable.b, loadDurationMs, error, errorCount);
                    // リトライしない場合は -9223372036854775807L が返る
                    boolean noRetry = (nextSleepTimeMs == LoadErrorHandlingPolicy.NO_RETRY);

                    // 少し待ってからローダーのエラーを確認し、エラーがあれば失敗を通知する
                    handler.postDelayed(() -> {
                        try {
                            // Failure is reported only if maybeThrowError throws when this check
                            // runs 100 ms after the error; otherwise this error sends no callback.
                            loader.maybeThrowError();
                        } catch (Exception e) {
                            String errorMessage = "エラー発見。コールバックを発行して終了する。" + e;
                            notifyResult(loader, cb, false);
                        }
                    }, 100);

                    String message = "送信失敗 uri:" + uri + ", errorCount:" + errorCount + ", retryDelayMs:" + nextSleepTimeMs;
                    // When the policy returns NO_RETRY the first value is returned; otherwise the
                    // computed delay is passed to the loader.
                    return noRetry ? StreaksLoader.d : StreaksLoader.a(false, nextSleepTimeMs);
                }
            }, retryPolicy.getMinimumLoadableRetryCount(10001));
        } catch (Exception ex) {
            // An exception while starting the load reports failure at once.
            notifyResult(loader, cb, false);
        }
    }

    public String buildUrl(String path, Map<String, Object> values) {
        // 配信URLの作成
        // A host with its own scheme (for example a local http server) is taken as it is.
        Uri.Builder builder = Uri.parse(this.host.contains("://") ? this.host : "https://" + this.host).buildUpon();
        // appendPath encodes the path as one segment, so a slash inside it is escaped rather than
        // starting a new segment.
        builder.appendPath(path);

        // クエリパラメータの作成
        if (values != null) {
            for (String key : values.keySet()) {
                Object o = values.get(key);

                String endQueryValue;
                // Simple values go through toJsonValue and are dropped when the text is null or
                // empty, as with an empty map. Strings are used as they are, and null or other
                // types are skipped. For example, a playhead of 2.0f becomes "2.0", and a map
                // becomes JSON text that appendQueryParameter then percent-encodes.
                if (this.isSimpleValue(o)) {
                    endQueryValue = this.toJsonValue(o);
                    if (TextUtils.isEmpty(endQueryValue)) {
                        continue;
                    }
                } else if (o instanceof String) {
                    endQueryValue = (String) o;
                } else {
                    String message = "対象外の値 " + key + ":" + o;
                    continue;
                }
                builder.appendQueryParameter(key, endQueryValue);
            }
        }
        return builder.build().toString();
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * リクエストレスポンスのパース処理を行う。
     */
    static class ResponseParser implements r.a<String> {
        @Override
        public String parse(Uri uri, InputStream inputStream) throws StreaksParserException {
            // InputStreamReader without a charset uses the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder builder = new StringBuilder();
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line is trimmed and lines are joined with a single newline, with no
                    // trailing newline: lines "  ok " and " done" become "ok\ndone".
                    line = line.trim();
                    if (builder.length() != 0) {
                        builder.append("\n");
                    }
                    builder.append(line);
                }
            } catch (Exception e) {
                // Any read failure is wrapped in a StreaksParserException.
                throw new StreaksParserException("結果のパースに失敗しました。", e);
            } finally {
                c0.a(reader);
            }

            return builder.toString();
        }
    }

    /**
     * リクエストの結果を通知するコールバックインターフェース。
     */
    public interface RequestCallback {

        /**
         * リクエストに成功したときに呼ばれます。
         */
        default void onSuccess() {
        }

        /**
         * リクエストに失敗したときに呼ばれます。
         */
        default void onFailure() {
        }
    }

}
