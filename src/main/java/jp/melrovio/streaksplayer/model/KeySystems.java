package jp.melrovio.streaksplayer.model;

import java.io.Serializable;
import java.util.HashMap;

import jp.melrovio.streaksplayer.enums.DrmType;

/**
 * DRMのキーシステム情報. A key system without a license URL or DRM type is invalid (FairPlay, or
 * an entry without "license_url").
 */
public class KeySystems implements Serializable {

    private final String licenseUrl;
    private final DrmType drmType;
    private final String hdcpLevel;
    private final HashMap<String, String> licenseRequestProperties;
    /** Set when playback with this key system failed; STRSource then moves to the next one. */
    private boolean isPlaybackError;

    public KeySystems(String licenseUrl, DrmType drmType) {
        this(licenseUrl, drmType, null, null, false);
    }

    private KeySystems(String licenseUrl, DrmType drmType, String hdcpLevel,
                       HashMap<String, String> licenseRequestProperties, boolean isPlaybackError) {
        this.licenseUrl = licenseUrl;
        this.drmType = drmType;
        this.hdcpLevel = hdcpLevel;
        this.licenseRequestProperties = licenseRequestProperties;
        this.isPlaybackError = isPlaybackError;
    }

    /**
     * Copies every field, including the error flag.
     */
    public Builder buildUpon() {
        return new Builder()
                .licenseUrl(licenseUrl)
                .drmType(drmType)
                .hdcpLevel(hdcpLevel)
                .licenseRequestProperties(licenseRequestProperties)
                .isPlaybackError(isPlaybackError);
    }

    public DrmType getDrmType() {
        return drmType;
    }

    /**
     * The "hdcp_level" of the Playback API, e.g. "HDCP_NONE".
     */
    public String getHdcpLevel() {
        return hdcpLevel;
    }

    /**
     * Extra headers for the license request, or null.
     */
    public HashMap<String, String> getLicenseRequestProperties() {
        return licenseRequestProperties;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    public boolean isPlaybackError() {
        return isPlaybackError;
    }

    public void setIsPlaybackError(boolean isPlaybackError) {
        this.isPlaybackError = isPlaybackError;
    }

    public static class Builder {
        private String licenseUrl;
        private DrmType drmType;
        private String hdcpLevel;
        private HashMap<String, String> licenseRequestProperties;
        private boolean isPlaybackError = false;

        public Builder() {
        }

        public KeySystems build() {
            return new KeySystems(licenseUrl, drmType, hdcpLevel, licenseRequestProperties, isPlaybackError);
        }

        public Builder drmType(DrmType drmType) {
            this.drmType = drmType;
            return this;
        }

        public Builder hdcpLevel(String hdcpLevel) {
            this.hdcpLevel = hdcpLevel;
            return this;
        }

        public Builder isPlaybackError(boolean isPlaybackError) {
            this.isPlaybackError = isPlaybackError;
            return this;
        }

        /**
         * The only way to give the headers that getLicenseRequestProperties returns.
         */
        public Builder licenseRequestProperties(HashMap<String, String> licenseRequestProperties) {
            this.licenseRequestProperties = licenseRequestProperties;
            return this;
        }

        public Builder licenseUrl(String licenseUrl) {
            this.licenseUrl = licenseUrl;
            return this;
        }
    }
}
