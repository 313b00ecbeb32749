/*
 * Gson target for a list of AdAvail breaks plus the nextToken string sent with them.
 */
package jp.melrovio.streaksplayer.ssai.api.ad;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AdAvailsResponse {
    @SerializedName("avails")
    public List<AdAvail> avails;
    @SerializedName("nextToken")
    public String nextToken;
}
