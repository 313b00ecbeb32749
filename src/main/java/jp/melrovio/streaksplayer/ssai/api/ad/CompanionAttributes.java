/*
 * Gson target for a companion's height and width, kept as text; JSON key "id" fills attributeId.
 */
package jp.melrovio.streaksplayer.ssai.api.ad;

import com.google.gson.annotations.SerializedName;

public class CompanionAttributes {
    @SerializedName("height")
    public String height;
    @SerializedName("width")
    public String width;
    @SerializedName("id")
    public String attributeId;
}
