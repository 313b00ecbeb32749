/*
 * Describes one client-side ad entry: its type, source address, time offset and an optional
 * SCTE-35 value, plus an offset kind derived from the time offset. parse turns a JSON array of
 * objects into a list of entries. Both constructors and setTimeOffset recompute the offset kind so
 * it stays in step with timeOffset. orgSrc keeps the address given at construction while src can
 * be replaced later.
 */
package jp.melrovio.streaksplayer.model;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.IntDef;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class STRCSAIAd implements Serializable {
    public static final String TAG = STRCSAIAd.class.getSimpleName();

    // Offset kinds returned by getOffsetType; NO_VALUE covers a missing or unrecognised time
    // offset.
    public static final int OFFSET_NO_VALUE = -2;
    public static final int OFFSET_POST_ROLL = -1;
    public static final int OFFSET_PRE_ROLL = 0;
    public static final int OFFSET_MID_ROLL = 1;

    private int offsetType = OFFSET_NO_VALUE;
    private String type;
    private final String orgSrc;
    private String timeOffset;
    private String src;
    private String scte35;

    // Lets lint check that values returned as offset kinds come from the four constants above.
    @IntDef({OFFSET_NO_VALUE, OFFSET_POST_ROLL, OFFSET_PRE_ROLL, OFFSET_MID_ROLL})
    public @interface DVR_OFFSET_TYPE {
    }

    public STRCSAIAd(String type, String src, String timeOffset) {
        this.type = type;
        this.orgSrc = src;
        this.src = src;
        this.timeOffset = timeOffset;
        offsetType = computeOffsetType();
    }

    // Unlike the three-argument constructor, orgSrc and src may differ here; the offset kind is
    // derived only after timeOffset is assigned, since computeOffsetType reads that field.
    public STRCSAIAd(String type, String orgSrc,String src, String timeOffset) {
        this.type = type;
        this.orgSrc = orgSrc;
        this.src = src;
        this.timeOffset = timeOffset;
        offsetType = computeOffsetType();
    }

    // Returns null for null or non-array input, and parseArray also returns null when no entry
    // survives, so an empty list is never returned.
    public static List<STRCSAIAd> parse(JsonElement element) {

        if (element == null || !element.isJsonArray()) {
            return null;
        }

        return parseArray(element.getAsJsonArray());
    }

    private static STRCSAIAd parseAd(JsonElement element) {

        if (element == null || !element.isJsonObject()) {
            return null;
        }

        JsonObject jsonObject = element.getAsJsonObject();
        if (!jsonObject.isJsonObject()) {
            return null;
        }

        String type = null;
        String src = null;
        String timeOffset = null;

        JsonElement jsonElement = jsonObject.get("type");
        if (jsonElement != null && jsonElement.isJsonPrimitive()) {
            type = jsonElement.getAsString();
        }
        jsonElement = jsonObject.get("src");
        if (jsonElement != null && jsonElement.isJsonPrimitive()) {
            src = jsonElement.getAsString();
        }
        jsonElement = jsonObject.get("time_offset");
        if (jsonElement != null && jsonElement.isJsonPrimitive()) {
            timeOffset = jsonElement.getAsString();
        }

        // Every JSON object yields an entry even when type, src and time_offset are all absent or
        // not primitives; in that case all three are null and the offset kind is NO_VALUE.
        return new STRCSAIAd(type, src, timeOffset);
    }

    private static List<STRCSAIAd> parseArray(JsonArray array) {
        if (array == null) {
            return null;
        }

        int length = array.size();
        List<STRCSAIAd> ads = new ArrayList<>(length);

        // Elements that are not JSON objects are skipped, so an array holding one object and one
        // number gives a one-entry list.
        for (int i = 0; i < length; i++) {
            STRCSAIAd ad = parseAd(array.get(i));
            if (ad != null) {
                ads.add(ad);
            }
        }

        return !ads.isEmpty() ? ads : null;
    }

    // The match is case-sensitive, so "Start" yields NO_VALUE.
    private int computeOffsetType() {
        if (TextUtils.isEmpty(timeOffset)) {
            return OFFSET_NO_VALUE;
        }

        switch (timeOffset) {
            case "oncue":
                return OFFSET_MID_ROLL;
            case "start":
                return OFFSET_PRE_ROLL;
            case "end":
                return OFFSET_POST_ROLL;
            default:
                return OFFSET_NO_VALUE;
        }
    }

    @DVR_OFFSET_TYPE
    public int getOffsetType() {
        return offsetType;
    }

    public String getOrgSrc() {
        return orgSrc;
    }

    public String getSrc() {
        // Rebuilds the address with an extra scte35 query parameter that the Uri builder encodes,
        // keeping existing parameters; the stored src is left unchanged, so each call builds a new
        // string.
        if (!TextUtils.isEmpty(src) && !TextUtils.isEmpty(scte35)) {
            return Uri.parse(src)
                    .buildUpon()
                    .appendQueryParameter("scte35", scte35)
                    .build()
                    .toString();
        }

        return src;
    }

    public String getTimeOffset() {

        return timeOffset;
    }

    public String getType() {
        return type;
    }

    public boolean isEnable() {
        if (TextUtils.isEmpty(src)) {
            return false;
        }

        // Checks the stored src without the scte35 parameter; the case-sensitive prefix test
        // accepts both http and https addresses.
        return src.startsWith("http");
    }

    public void setScte35(String scte35) {
        this.scte35 = scte35;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setTimeOffset(String timeOffset) {
        this.timeOffset = timeOffset;
        // Recomputed here so that getOffsetType matches the new time offset; setSrc and setType
        // need no such step.
        offsetType = computeOffsetType();
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "STRCSAIAd{" +
                "type='" + type + '\'' +
                ", src='" + src + '\'' +
                ", timeOffset='" + timeOffset + '\'' +
                ", offsetType=" + offsetType +
                '}';
    }

}
