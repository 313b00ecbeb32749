// Stand-in for the Google IMA SDK (the ad service); only what this project calls. See AdsLoader and AdsManager.
package com.google.ads.interactivemedia.v3.api;

public interface CompanionAd {
    String getResourceValue();

    String getApiFramework();

    int getWidth();

    int getHeight();
}
