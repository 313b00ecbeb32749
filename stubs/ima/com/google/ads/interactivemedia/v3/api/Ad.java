// Stand-in for the Google IMA SDK (the ad service); only what this project calls. See AdsLoader and AdsManager.
package com.google.ads.interactivemedia.v3.api;

/** The first linear ad of a VAST: what AdsLoader read from it; the rest is unset. */
public class Ad {
    private final String adId;
    private final String adSystem;
    private final String title;
    private final String description;
    private final String creativeId;
    private final double durationSec;
    /** From the linear's skipoffset, s; -1 when it has none. */
    private final double skipOffsetSec;
    private final AdPodInfo adPodInfo;

    Ad(String adId, String adSystem, String title, String description, String creativeId, double durationSec,
            double skipOffsetSec) {
        this.adId = adId;
        this.adSystem = adSystem;
        this.title = title;
        this.description = description;
        this.creativeId = creativeId;
        this.durationSec = durationSec;
        this.skipOffsetSec = skipOffsetSec;
        this.adPodInfo = new AdPodInfo(durationSec);
    }

    public String getAdId() {
        return adId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getCreativeAdId() {
        // Fixed null in this stub, unlike the real SDK, which gives the creative's ad ID from the
        // VAST.
        return null;
    }

    /**
     * Here and in the getters below, universal IDs, wrapper data, content type, advertiser,
     * survey, deal, size, media and trafficking fields are fixed empty, null or zero, where the
     * real SDK reads them from the VAST.
     */
    public UniversalAdId[] getUniversalAdIds() {
        return new UniversalAdId[0];
    }

    public String getUniversalAdIdValue() {
        return null;
    }

    public String getUniversalAdIdRegistry() {
        return null;
    }

    public String getAdSystem() {
        return adSystem;
    }

    public String[] getAdWrapperIds() {
        return new String[0];
    }

    public String[] getAdWrapperSystems() {
        return new String[0];
    }

    public String[] getAdWrapperCreativeIds() {
        return new String[0];
    }

    /**
     * Always true in this stub, which builds only linear ads; the real SDK also reports non-linear
     * ones.
     */
    public boolean isLinear() {
        return true;
    }

    public boolean isSkippable() {
        return skipOffsetSec >= 0;
    }

    public double getSkipTimeOffset() {
        return skipOffsetSec;
    }

    public boolean isUiDisabled() {
        return false;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public String getContentType() {
        return null;
    }

    public String getAdvertiserName() {
        return null;
    }

    public String getSurveyUrl() {
        return null;
    }

    public String getDealId() {
        return null;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public int getVastMediaWidth() {
        return 0;
    }

    public int getVastMediaHeight() {
        return 0;
    }

    public int getVastMediaBitrate() {
        return 0;
    }

    public String getTraffickingParameters() {
        return null;
    }

    public double getDuration() {
        return durationSec;
    }

    public AdPodInfo getAdPodInfo() {
        return adPodInfo;
    }

    @Override
    public String toString() {
        return "Ad [adId=" + adId + ", creativeId=" + creativeId + ", title=" + title
                + ", duration=" + durationSec + "]";
    }
}
