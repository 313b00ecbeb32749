// Stand-in for the Google IMA SDK (the ad service); only what this project calls. See AdsLoader and AdsManager.
package com.google.ads.interactivemedia.v3.api;

/** Every stand-in ad is a pod of one. */
public class AdPodInfo {
    private final double maxDuration;

    AdPodInfo(double maxDuration) {
        this.maxDuration = maxDuration;
    }

    public int getTotalAds() {
        return 1;
    }

    public int getAdPosition() {
        return 1;
    }

    public boolean isBumper() {
        return false;
    }

    public double getMaxDuration() {
        return maxDuration;
    }

    public int getPodIndex() {
        return 0;
    }

    public double getTimeOffset() {
        return 0;
    }
}
