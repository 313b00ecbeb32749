/*
 * Holds one ad as a mutable bean, built with the no-argument constructor and filled field by field
 * through setters. Getters return the event type, ad id, title, skippable flag, duration and pod
 * info. toString gives a one-line form for logs. The two nested enums tell where the ad plays
 * relative to the content and which event reported it.
 */
package jp.melrovio.streaksplayer.model;

import java.util.List;

/**
 * 広告情報. An IMA ad or an SSAI ad converted by STRAdUtil, with the event that carried it.
 */
public class STRAd {

    /**
     * 広告の役割
     */
    public enum STRAdRoll {
        /**
         * Stored through setRole; the class has no getter for it, so toString is the only place
         * the role shows.
         */
        PRE_ROLL,
        MID_ROLL,
        POST_ROLL
    }

    /**
     * 広告イベントの種類. The IMA ad event types, plus IMPRESSION for SSAI tracking events.
     */
    public enum STRAdEventType {
        ALL_ADS_COMPLETED,
        AD_BREAK_FETCH_ERROR,
        CLICKED,
        COMPLETED,
        CUEPOINTS_CHANGED,
        CONTENT_PAUSE_REQUESTED,
        CONTENT_RESUME_REQUESTED,
        FIRST_QUARTILE,
        LOG,
        AD_BREAK_READY,
        MIDPOINT,
        PAUSED,
        RESUMED,
        SKIPPABLE_STATE_CHANGED,
        SKIPPED,
        STARTED,
        TAPPED,
        ICON_TAPPED,
        THIRD_QUARTILE,
        LOADED,
        AD_PROGRESS,
        AD_BUFFERING,
        AD_BREAK_STARTED,
        AD_BREAK_ENDED,
        AD_PERIOD_STARTED,
        AD_PERIOD_ENDED,
        IMPRESSION
    }

    /**
     * Null until setEventType is called; toString then prints eventType=null.
     */
    private STRAdEventType eventType;
    private STRAdRoll role;
    private String adId;
    private String creativeId;
    private String creativeAdId;
    /**
     * The array and the single value and registry pair below are set separately, and no code here
     * keeps them in step.
     */
    private STRUniversalAdId[] universalAdIds;
    private String universalAdIdValue;
    private String universalAdIdRegistry;
    private String adSystem;
    /**
     * Setters store arrays and lists by reference, so a caller that changes one afterwards also
     * changes this ad.
     */
    private String[] adWrapperIds;
    private String[] adWrapperSystems;
    private String[] adWrapperCreativeIds;
    /**
     * Primitive fields start at 0 or false, so an unset width, duration or flag cannot be told
     * apart from a real zero.
     */
    private boolean linear;
    private boolean skippable;
    private double skipTimeOffset;
    private boolean uiDisabled;
    private String description;
    private String title;
    private String contentType;
    private String advertiserName;
    private String surveyUrl;
    private String dealId;
    private int width;
    private int height;
    private int vastMediaWidth;
    private int vastMediaHeight;
    private int vastMediaBitrate;
    private String traffickingParameters;
    private double duration;
    /**
     * Null unless it is set; getAdPodInfo returns this same object, not a copy.
     */
    private STRAdPodInfo adPodInfo;
    /** The source ad's own toString, kept for logging. */
    private String adString;
    /**
     * Set only through setCompanionsAds; null until then.
     */
    private List<STRCompanionAd> companionAds;

    /**
     * Leaves every field at its default, so getters return null, 0 or false until the matching
     * setter runs.
     */
    public STRAd() {
    }

    public STRAdEventType getEventType() {
        return eventType;
    }

    public String getAdId() {
        return adId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSkippable() {
        return skippable;
    }

    /**
     * In seconds.
     */
    public double getDuration() {
        return duration;
    }

    public STRAdPodInfo getAdPodInfo() {
        return adPodInfo;
    }

    public void setEventType(STRAdEventType eventType) {
        this.eventType = eventType;
    }

    public void setRole(STRAdRoll role) {
        this.role = role;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    public void setCreativeAdId(String creativeAdId) {
        this.creativeAdId = creativeAdId;
    }

    public void setUniversalAdIds(STRUniversalAdId[] universalAdIds) {
        this.universalAdIds = universalAdIds;
    }

    public void setUniversalAdIdValue(String universalAdIdValue) {
        this.universalAdIdValue = universalAdIdValue;
    }

    public void setUniversalAdIdRegistry(String universalAdIdRegistry) {
        this.universalAdIdRegistry = universalAdIdRegistry;
    }

    public void setAdSystem(String adSystem) {
        this.adSystem = adSystem;
    }

    public void setAdWrapperIds(String[] adWrapperIds) {
        this.adWrapperIds = adWrapperIds;
    }

    public void setAdWrapperSystems(String[] adWrapperSystems) {
        this.adWrapperSystems = adWrapperSystems;
    }

    public void setAdWrapperCreativeIds(String[] adWrapperCreativeIds) {
        this.adWrapperCreativeIds = adWrapperCreativeIds;
    }

    public void setLinear(boolean linear) {
        this.linear = linear;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public void setSkipTimeOffset(double skipTimeOffset) {
        this.skipTimeOffset = skipTimeOffset;
    }

    public void setUiDisabled(boolean uiDisabled) {
        this.uiDisabled = uiDisabled;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setAdvertiserName(String advertiserName) {
        this.advertiserName = advertiserName;
    }

    public void setSurveyUrl(String surveyUrl) {
        this.surveyUrl = surveyUrl;
    }

    public void setDealId(String dealId) {
        this.dealId = dealId;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setVastMediaWidth(int vastMediaWidth) {
        this.vastMediaWidth = vastMediaWidth;
    }

    public void setVastMediaHeight(int vastMediaHeight) {
        this.vastMediaHeight = vastMediaHeight;
    }

    public void setVastMediaBitrate(int vastMediaBitrate) {
        this.vastMediaBitrate = vastMediaBitrate;
    }

    public void setTraffickingParameters(String traffickingParameters) {
        this.traffickingParameters = traffickingParameters;
    }

    /**
     * Takes seconds, the unit getDuration returns; nothing here rejects a negative value.
     */
    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setAdPodInfo(STRAdPodInfo adPodInfo) {
        this.adPodInfo = adPodInfo;
    }

    public void setAdString(String adString) {
        this.adString = adString;
    }

    /**
     * Keeps the given list itself; a null argument clears the companions.
     */
    public void setCompanionsAds(List<STRCompanionAd> companionAds) {
        this.companionAds = companionAds;
    }

    @Override
    public String toString() {
        // Prints only the event type, role, ad id, title, duration and source ad string, e.g.
        // STRAd{eventType=STARTED, role=PRE_ROLL, adId='a1', title='t', duration=15.0, ad=null}.
        return "STRAd{" +
                "eventType=" + eventType +
                ", role=" + role +
                ", adId='" + adId + '\'' +
                ", title='" + title + '\'' +
                ", duration=" + duration +
                ", ad=" + adString +
                '}';
    }
}
