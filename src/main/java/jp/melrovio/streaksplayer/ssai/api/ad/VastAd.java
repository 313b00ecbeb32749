/*
 * Gson maps one ad from JSON onto public fields: timing, identifiers, title and parameters,
 * tracking events, companions and extensions. The two helper methods turn the seconds fields into
 * milliseconds as doubles.
 */
package jp.melrovio.streaksplayer.ssai.api.ad;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VastAd {
    @SerializedName("startTime")
    public String startTime;
    @SerializedName("startTimeInSeconds")
    public double startTimeInSeconds;
    @SerializedName("duration")
    public String duration;
    @SerializedName("durationInSeconds")
    public double durationInSeconds;
    @SerializedName("vastAdId")
    public String vastAdId;
    @SerializedName("adId")
    public String adId;
    @SerializedName("creativeSequence")
    public String creativeSequence;
    @SerializedName("creativeId")
    public String creativeId;
    @SerializedName("adSystem")
    public String adSystem;
    @SerializedName("adTitle")
    public String adTitle;
    @SerializedName("adParameters")
    public String adParameters;
    @SerializedName("trackingEvents")
    public List<TrackingEvent> trackingEvents;
    /**
     * Companions and extensions come in as arrays, while trackingEvents is a List; Gson fills both
     * kinds from JSON arrays.
     */
    @SerializedName("companionAds")
    public VastCompanionAd[] companionAds;
    @SerializedName("extensions")
    public AdExtension[] extensions;

    /**
     * For example durationInSeconds 15.5 gives 15500.0; the result stays a double, so fractional
     * milliseconds are kept.
     */
    public double getDurationMs() {
        return durationInSeconds * 1000;
    }

    public double getStartTimeMs() {
        return startTimeInSeconds * 1000;
    }
}
