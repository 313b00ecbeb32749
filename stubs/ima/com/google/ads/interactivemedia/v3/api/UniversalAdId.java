// Stand-in for the Google IMA SDK (the ad service); only what this project calls. See AdsLoader and AdsManager.
package com.google.ads.interactivemedia.v3.api;

/** The stand-in's ads carry none (Ad.getUniversalAdIds is empty). */
public class UniversalAdId {
    private String adIdRegistry;
    private String adIdValue;

    private UniversalAdId() {
    }

    public String getAdIdRegistry() {
        return adIdRegistry;
    }

    public String getAdIdValue() {
        return adIdValue;
    }
}
