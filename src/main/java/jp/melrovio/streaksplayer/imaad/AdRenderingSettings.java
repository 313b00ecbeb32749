/*
 * Stores ad rendering options for the IMA SDK's AdsRenderingSettings interface as plain fields
 * with defaults, such as -1 for an unset bitrate and a 1000 ms video load timeout. The list and
 * set setters copy the caller's elements into this instance's own collections instead of keeping
 * the caller's objects.
 */
package jp.melrovio.streaksplayer.imaad;

import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.UiElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdRenderingSettings implements AdsRenderingSettings {

    /**
     * -1 means no bitrate has been set; setBitrateKbps stores any value as given, with no range
     * check.
     */
    private int bitrateKbps = -1;
    private List<String> mimeTypes = new ArrayList<>();
    private Set<UiElement> uiElements = new HashSet<>();
    private boolean enablePreloading = true;
    private boolean focusSkipButtonWhenAvailable = false;
    private int loadVideoTimeout = 1000;
    private double playAdsAfterTime = -1;
    private boolean disableUi = false;
    private int maxWrapperDepth = 1;
    private int maxAdsPerBreak = 1;
    int qualityLevel = -1;
    private double adPodTimeout = -1;
    private int adPodIndex = 0;

    public AdRenderingSettings() {
    }

    /**
     * Sets the pod index and the pod timeout together, replacing the defaults of 0 and -1.
     */
    public void setAdPod(int index, double podTimeoutMs) {
        adPodIndex = index;
        adPodTimeout = podTimeoutMs;
    }

    public int getBitrateKbps() {
        return bitrateKbps;
    }

    public boolean getDisableUi() {
        return disableUi;
    }

    public boolean getEnablePreloading() {
        return enablePreloading;
    }

    public boolean getFocusSkipButtonWhenAvailable() {
        return focusSkipButtonWhenAvailable;
    }

    /**
     * Returns the instance's own list, so a caller that changes it also changes these settings.
     */
    public List<String> getMimeTypes() {
        return mimeTypes;
    }

    @Override
    public void setBitrateKbps(int bitrateKbps) {
        this.bitrateKbps = bitrateKbps;
    }

    public void setDisableUi(boolean disableUi) {
        this.disableUi = disableUi;
    }

    @Override
    public void setEnablePreloading(boolean enablePreloading) {
        this.enablePreloading = enablePreloading;
    }

    @Override
    public void setFocusSkipButtonWhenAvailable(boolean focusSkipButtonWhenAvailable) {
        this.focusSkipButtonWhenAvailable = focusSkipButtonWhenAvailable;
    }

    @Override
    public void setLoadVideoTimeout(int loadVideoTimeout) {
        this.loadVideoTimeout = loadVideoTimeout;
    }

    @Override
    public void setMimeTypes(List<String> mimeTypes) {
        // Clearing and then copying keeps the same list object that getMimeTypes handed out; a
        // null argument leaves the list empty.
        this.mimeTypes.clear();
        if (mimeTypes == null) {
            mimeTypes = new ArrayList<>();
        }
        this.mimeTypes.addAll(mimeTypes);
    }

    @Override
    public void setPlayAdsAfterTime(double playAdsAfterTime) {
        this.playAdsAfterTime = playAdsAfterTime;
    }

    @Override
    public void setUiElements(Set<UiElement> uiElements) {
        // Replaces the contents rather than the reference, so later changes to the caller's set do
        // not reach this one.
        this.uiElements.clear();
        this.uiElements.addAll(uiElements);
    }
}
