/*
 * Gson target for a created session, made Serializable. SsaiSessionController appends query to the
 * source URL and passes trackingUrl and expiresIn to its listener.
 */
package jp.melrovio.streaksplayer.ssai.api.session;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SsaiSessionResponse implements Serializable {
    /**
     * セッション ID
     */
    @SerializedName("id")
    public String sessionId;
    /**
     * セッション有効期限
     */
    @SerializedName("expires_in")
    public int expiresIn;

    @SerializedName("query")
    public String query;

    @SerializedName("trackingUrl")
    public String trackingUrl;
}
