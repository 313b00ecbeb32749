// Stand-in for the Google IMA SDK (the ad service); only what this project calls. See AdsLoader and AdsManager.
package com.google.ads.interactivemedia.v3.api;

import java.util.List;
import java.util.Set;

public interface AdsRenderingSettings {
    void setBitrateKbps(int bitrateKbps);

    void setEnablePreloading(boolean enablePreloading);

    void setFocusSkipButtonWhenAvailable(boolean focus);

    void setLoadVideoTimeout(int loadVideoTimeoutMs);

    void setMimeTypes(List<String> mimeTypes);

    void setPlayAdsAfterTime(double seconds);

    void setUiElements(Set<UiElement> uiElements);
}
