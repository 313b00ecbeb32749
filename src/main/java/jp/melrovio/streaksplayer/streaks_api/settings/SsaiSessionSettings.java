package jp.melrovio.streaksplayer.streaks_api.settings;

import android.content.Context;

import java.util.Map;

/**
 * Settings for the SSAI session API: which source of which media the session is for, the
 * source's token and the ad parameters sent with it.
 */
public class SsaiSessionSettings extends StreaksApiSettings {
    final String projectId;
    final String mediaId;
    final String sourceId;
    final String token;
    final Map<String, String> adFields;

    SsaiSessionSettings(String baseUrl, String userAgent, String streaksClient, int connectTimeoutMs, int readTimeoutMs, boolean followRedirects,
                        String projectId, String mediaId, String sourceId, String token, Map<String, String> adFields) {
        super(baseUrl, userAgent, streaksClient, connectTimeoutMs, readTimeoutMs, followRedirects);
        this.projectId = projectId;
        this.mediaId = mediaId;
        this.sourceId = sourceId;
        this.token = token;
        this.adFields = adFields;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getMediaId() {
        return mediaId;
    }

    /**
     * The source id, sent as "id".
     */
    public String getId() {
        return sourceId;
    }

    public String getToken() {
        return token;
    }

    /**
     * The media's ad fields, sent as "ads_params".
     */
    public Map<String, String> getAdsParams() {
        return adFields;
    }

    public static class Builder extends StreaksApiSettings.Builder<Builder> {
        String projectId;
        String mediaId;
        String sourceId;
        String token;
        Map<String, String> adFields;

        /**
         * The context may be null: user agent and client are then left to the setters.
         */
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

        public Builder sourceId(String sourceId) {
            this.sourceId = sourceId;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder adFields(Map<String, String> adFields) {
            this.adFields = adFields;
            return this;
        }

        @Override
        public SsaiSessionSettings build() {
            return new SsaiSessionSettings(baseUrl, userAgent, streaksClient, connectTimeoutMs, readTimeoutMs, followRedirects,
                    projectId, mediaId, sourceId, token, adFields);
        }
    }
}
