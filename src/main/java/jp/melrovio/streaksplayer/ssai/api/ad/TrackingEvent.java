/*
 * Gson target for one tracking event: its type, start in seconds, and beacon URL list.
 */
package jp.melrovio.streaksplayer.ssai.api.ad;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TrackingEvent {
    @SerializedName("eventType")
    public String eventType;
    @SerializedName("startTimeInSeconds")
    public double startTimeInSeconds;
    @SerializedName("beaconUrls")
    public List<String> beaconUrls;

    /**
     * Converts seconds to milliseconds without rounding; for example 12.345 gives 12345.0, and a
     * missing key gives 0.0.
     */
    public double getStartTimeMs() {
        return startTimeInSeconds * 1000;
    }
}
