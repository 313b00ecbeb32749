// Stand-in for the Google IMA SDK (the ad service); only what this project calls. See AdsLoader and AdsManager.
package com.google.ads.interactivemedia.v3.api;

import java.util.List;
import java.util.Set;

/** The factory's settings: only stores what it is given. */
final class StandInRenderingSettings implements AdsRenderingSettings {
    private int bitrateKbps = -1;
    private boolean enablePreloading;
    private boolean focusSkipButton;
    private int loadVideoTimeoutMs = -1;
    private List<String> mimeTypes;
    private double playAdsAfterTime = -1;
    private Set<UiElement> uiElements;

    @Override
    public void setBitrateKbps(int bitrateKbps) {
        this.bitrateKbps = bitrateKbps;
    }

    @Override
    public void setEnablePreloading(boolean enablePreloading) {
        this.enablePreloading = enablePreloading;
    }

    @Override
    public void setFocusSkipButtonWhenAvailable(boolean focus) {
        this.focusSkipButton = focus;
    }

    @Override
    public void setLoadVideoTimeout(int loadVideoTimeoutMs) {
        this.loadVideoTimeoutMs = loadVideoTimeoutMs;
    }

    @Override
    public void setMimeTypes(List<String> mimeTypes) {
        this.mimeTypes = mimeTypes;
    }

    @Override
    public void setPlayAdsAfterTime(double seconds) {
        this.playAdsAfterTime = seconds;
    }

    @Override
    public void setUiElements(Set<UiElement> uiElements) {
        this.uiElements = uiElements;
    }
}
