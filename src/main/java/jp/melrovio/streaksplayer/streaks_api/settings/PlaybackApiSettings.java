package jp.melrovio.streaksplayer.streaks_api.settings;

import android.content.Context;

import jp.melrovio.streaksplayer.platform.STRPlatform;
import jp.melrovio.streaksplayer.platform.STRPlatforms;

/**
 * Settings for the Playback API (one media with its sources).
 */
public class PlaybackApiSettings extends StreaksApiSettings {
    final String projectId;
    final String mediaId;
    final String apiKey;
    final STRPlatform platform;

    PlaybackApiSettings(String baseUrl, String userAgent, String streaksClient, int connectTimeoutMs, int readTimeoutMs, boolean followRedirects,
                        String projectId, String mediaId, String apiKey, STRPlatform platform) {
        super(baseUrl, userAgent, streaksClient, connectTimeoutMs, readTimeoutMs, followRedirects);
        this.projectId = projectId;
        this.mediaId = mediaId;
        this.apiKey = apiKey;
        this.platform = platform;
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

    /**
     * The sources of the media are split, ordered and filtered for this platform. Null keeps them
     * as the server sent them.
     */
    public STRPlatform getPlatform() {
        return platform;
    }

    public static class Builder extends StreaksApiSettings.Builder<Builder> {
        String projectId;
        String mediaId;
        String apiKey;
        STRPlatform platform;

        /**
         * Also takes the platform of the device the context runs on.
         */
        public Builder(Context context) {
            super(context);
            this.platform = STRPlatforms.of(context);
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
        public PlaybackApiSettings build() {
            return new PlaybackApiSettings(baseUrl, userAgent, streaksClient, connectTimeoutMs, readTimeoutMs, followRedirects,
                    projectId, mediaId, apiKey, platform);
        }
    }
}
