/*
 * Gson target for one ad extension, holding its type and its raw content string.
 */
package jp.melrovio.streaksplayer.ssai.api.ad;

import com.google.gson.annotations.SerializedName;

public class AdExtension {
    @SerializedName("type")
    public String type;
    @SerializedName("content")
    public String content;
}
