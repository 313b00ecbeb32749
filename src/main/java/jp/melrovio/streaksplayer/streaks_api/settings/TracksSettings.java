/*
 * Holds the request settings for fetching one media's text tracks. The shared connection values go
 * to the StreaksApiSettings constructor, and the project id, media id and API key are kept here.
 * Builder gathers the values through chained setters that each return the same builder, and build
 * hands them all over in one call. Any value that is never set stays null.
 */
package jp.melrovio.streaksplayer.streaks_api.settings;

import android.content.Context;

/**
 * Settings for the Tracks API (text tracks of one media).
 */
public class TracksSettings extends StreaksApiSettings {
    final String projectId;
    final String mediaId;
    final String apiKey;

    /**
     * Package-private, so instances come only from Builder.build; nothing here checks the ids or
     * the key, so null values pass through unchanged.
     */
    TracksSettings(String baseUrl, String userAgent, String streaksClient, int connectTimeoutMs, int readTimeoutMs, boolean followRedirects,
                 String projectId, String mediaId, String apiKey) {
        super(baseUrl, userAgent, streaksClient, connectTimeoutMs, readTimeoutMs, followRedirects);
        this.projectId = projectId;
        this.mediaId = mediaId;
        this.apiKey = apiKey;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getMediaId() {
        return mediaId;
    }

    /**
     * Sent as the X-Streaks-Api-Key header; null sends none.
     */
    public String getApiKey() {
        return apiKey;
    }

    public static class Builder extends StreaksApiSettings.Builder<Builder> {
        String projectId;
        String mediaId;
        String apiKey;

        public Builder(Context context) {
            super(context);
        }

        public Builder projectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder mediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        @Override
        public TracksSettings build() {
            // Each call makes a new settings object from the builder's current fields, so one
            // builder can build again after a setter changes a value.
            return new TracksSettings(baseUrl, userAgent, streaksClient, connectTimeoutMs, readTimeoutMs, followRedirects,
                    projectId, mediaId, apiKey);
        }
    }
}
