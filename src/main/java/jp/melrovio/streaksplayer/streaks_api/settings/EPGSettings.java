/*
 * Holds what the EPG request needs beyond the base API settings: the project, the EPG id and
 * whether program changes are watched. The constructor is package-private, so instances come from
 * the nested Builder. The Builder gathers the base fields through StreaksApiSettings.Builder, adds
 * its own, and copies all of them into one immutable object.
 */
package jp.melrovio.streaksplayer.streaks_api.settings;

import android.content.Context;

/**
 * Settings for the EPG API (3 days of events of one EPG).
 */
public class EPGSettings extends StreaksApiSettings {
    final String projectId;
    final String epgId;
    final boolean needWatchEventChange;

    EPGSettings(String baseUrl, String userAgent, String streaksClient, int connectTimeoutMs, int readTimeoutMs, boolean followRedirects,
                String projectId, String epgId, boolean needWatchEventChange) {
        super(baseUrl, userAgent, streaksClient, connectTimeoutMs, readTimeoutMs, followRedirects);
        this.projectId = projectId;
        this.epgId = epgId;
        this.needWatchEventChange = needWatchEventChange;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getEpgId() {
        return epgId;
    }

    /**
     * While true, EPGFetcher watches the current position and reports program changes.
     */
    public boolean isNeedWatchEventChange() {
        return needWatchEventChange;
    }

    /**
     * There is no setter for needWatchEventChange, so every built EPGSettings has it true unless
     * code in this package assigns the field directly.
     */
    public static class Builder extends StreaksApiSettings.Builder<Builder> {
        String projectId;
        String epgId;
        // On by default: the player relays onProgramChanged without setting this.
        boolean needWatchEventChange = true;

        public Builder(Context context) {
            super(context);
        }

        public Builder projectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder epgId(String epgId) {
            this.epgId = epgId;
            return this;
        }

        @Override
        public EPGSettings build() {
            // An unset projectId or epgId passes through as null, because build checks neither.
            return new EPGSettings(baseUrl, userAgent, streaksClient, connectTimeoutMs, readTimeoutMs, followRedirects,
                    projectId, epgId, needWatchEventChange);
        }
    }
}
