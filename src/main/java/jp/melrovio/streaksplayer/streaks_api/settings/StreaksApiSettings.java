/*
 * Holds the connection settings for one STREAKS API request: base URL, user agent, client string,
 * connect and read timeouts in milliseconds, and whether redirects are followed. An instance is
 * filled once through a constructor and is only read afterwards through the getters. The nested
 * generic Builder collects the same values through chained setters, and its Context constructor
 * fills the user agent and client string from STRUtil.
 */
package jp.melrovio.streaksplayer.streaks_api.settings;

import android.content.Context;

import jp.melrovio.streaksplayer.util.STRUtil;

public class StreaksApiSettings {
    final String baseUrl;
    final String userAgent;
    final String streaksClient;
    final int connectTimeoutMs;
    final int readTimeoutMs;
    final boolean followRedirects;

    /**
     * Short form used by the subtitle loader: both timeouts default to 10000 ms (10 seconds) and
     * redirects are not followed.
     */
    public StreaksApiSettings(String baseUrl, String userAgent, String streaksClient) {
        this(baseUrl, userAgent, streaksClient, 10000, 10000, false);
    }

    public StreaksApiSettings(String baseUrl, String userAgent, String streaksClient, int connectTimeoutMs, int readTimeoutMs, boolean followRedirects) {
        this.baseUrl = baseUrl;
        this.userAgent = userAgent;
        this.streaksClient = streaksClient;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.followRedirects = followRedirects;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public int getReadTimeoutMs() {
        return readTimeoutMs;
    }

    public String getStreaksClient() {
        return streaksClient;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }

    /**
     * The self-referencing type parameter T lets a subclass builder keep its own type through a
     * chain of calls, because each setter returns this cast to T.
     */
    public static class Builder<T extends Builder<T>> {
        String baseUrl;
        String userAgent;
        /**
         * Same 10000 ms defaults as the three-argument constructor; followRedirects starts as
         * false.
         */
        int connectTimeoutMs = 10000;
        int readTimeoutMs = 10000;
        String streaksClient;
        boolean followRedirects;

        public Builder() {
        }

        /**
         * Only userAgent and streaksClient are filled here; baseUrl stays null until baseUrl() is
         * called.
         */
        public Builder(Context context) {
            this.userAgent = STRUtil.getDefaultUserAgent(context);
            this.streaksClient = STRUtil.getStreaksApiStreaksClient(context);
        }

        public T baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return (T) this;
        }

        public StreaksApiSettings build() {
            throw null;
        }

        public T connectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return (T) this;
        }

        public T followRedirects(boolean followRedirects) {
            this.followRedirects = followRedirects;
            return (T) this;
        }

        public T readTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return (T) this;
        }

        public T streaksClient(String streaksClient) {
            this.streaksClient = streaksClient;
            return (T) this;
        }

        public T userAgent(String userAgent) {
            this.userAgent = userAgent;
            return (T) this;
        }
    }
}
