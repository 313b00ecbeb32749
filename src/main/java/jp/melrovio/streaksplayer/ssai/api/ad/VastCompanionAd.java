/*
 * Gson target for one companion ad, with its sequence, click-through, size attributes, static
 * resource and tracking events.
 */
package jp.melrovio.streaksplayer.ssai.api.ad;

import com.google.gson.annotations.SerializedName;

public class VastCompanionAd {
    /**
     * A primitive int, so it stays 0 when the key is missing.
     */
    @SerializedName("sequence")
    public int sequence;
    @SerializedName("companionClickThrough")
    public String companionClickThrough;
    @SerializedName("attributes")
    public CompanionAttributes attributes;
    @SerializedName("staticResource")
    public String staticResource;
    @SerializedName("trackingEvents")
    public TrackingEvent[] trackingEvents;
}
