package lib.player.core.util;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Asynchronous HTTP GET through one shared client. The callback may run on any thread.
 */
public class HttpUtil {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * A malformed URL is reported to onFailure (with a null Call) rather than thrown.
     */
    public static void request(String url, Callback callback) {
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            callback.onFailure(null, new IOException(e));
            return;
        }
        CLIENT.newCall(request).enqueue(callback);
    }
}
