package jp.melrovio.streaksplayer.imaad;

import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.UiElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores rendering options; the setters here only record values.
 */
public class AdRenderingSettings implements AdsRenderingSettings {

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
     * Returns the internal list itself, so a caller's changes alter these settings.
     */
    public List<String> getMimeTypes() {
        return mimeTypes;
    }

    @Override
    public void setBitrateKbps(int i) {
        bitrateKbps = i;
    }

    public void setDisableUi(boolean disableUi) {
        this.disableUi = disableUi;
    }

    @Override
    public void setEnablePreloading(boolean b) {
        enablePreloading = b;
    }

    @Override
    public void setFocusSkipButtonWhenAvailable(boolean b) {
        focusSkipButtonWhenAvailable = b;
    }

    @Override
    public void setLoadVideoTimeout(int i) {
        loadVideoTimeout = i;
    }

    @Override
    public void setMimeTypes(List<String> list) {
        // Contents are copied into the owned list, so later changes to the caller's list do not
        // show here; null leaves the list empty.
        mimeTypes.clear();
        if (list == null) {
            list = new ArrayList<>();
        }
        mimeTypes.addAll(list);
    }

    @Override
    public void setPlayAdsAfterTime(double d) {
        playAdsAfterTime = d;
    }

    @Override
    public void setUiElements(Set<UiElement> set) {
        // Copied into the owned set, so later changes to the caller's set do not show here.
        uiElements.clear();
        uiElements.addAll(set);
    }
}
