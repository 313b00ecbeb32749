/*
 * Gson maps one ad break from JSON onto public fields. Start and duration are kept both as the raw
 * text and as seconds, along with the VastAd entries inside the break.
 */
package jp.melrovio.streaksplayer.ssai.api.ad;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AdAvail {
    @SerializedName("availId")
    public String availId;
    @SerializedName("startTime")
    public String startTime;
    @SerializedName("startTimeInSeconds")
    public double startTimeInSeconds;
    @SerializedName("duration")
    public String duration;
    @SerializedName("durationInSeconds")
    public double durationInSeconds;
    @SerializedName("ads")
    public List<VastAd> ads;
}
