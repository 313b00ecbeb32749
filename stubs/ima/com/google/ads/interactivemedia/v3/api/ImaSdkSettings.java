// Stand-in for the Google IMA SDK (the ad service); only what this project calls. See AdsLoader and AdsManager.
package com.google.ads.interactivemedia.v3.api;

/** Only stores what it is given. */
public class ImaSdkSettings {
    private String playerType;
    private String playerVersion;
    private String language;

    ImaSdkSettings() {
    }

    public void setPlayerType(String playerType) {
        this.playerType = playerType;
    }

    public void setPlayerVersion(String playerVersion) {
        this.playerVersion = playerVersion;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
