/*
 * Describes one media file entry read from XML: URI, bitrate, MIME type, size, delivery method and
 * flags. The constructor fills each field from the node with defaults, and the MimeType is
 * classified from both the URI and the type string. LinearAd then filters and ranks these objects
 * by type and bitrate.
 */
package jp.melrovio.streaksplayer.vast.model.vast;

import android.text.TextUtils;

import java.io.Serializable;

import jp.melrovio.streaksplayer.vast.model.MimeType;
import jp.melrovio.streaksplayer.vast.xml.XMLObject;

public class MediaFile implements Serializable {
    public static final long serialVersionUID = -4262165375567640552L;

    public enum MediaDelivery {
        Streaming,
        Progressive,
        Unknown, ;

        /**
         * Exact lowercase match; anything else, including null or empty, yields Unknown.
         */
        public static final MediaDelivery fromString(String value) {
            if (TextUtils.isEmpty(value)) return MediaDelivery.Unknown;

            if (value.equals("streaming")) {
                return MediaDelivery.Streaming;
            } else if (value.equals("progressive")) {
                return MediaDelivery.Progressive;
            }

            return MediaDelivery.Unknown;
        }
    }

    public String id;
    public String uri;
    public int bitrate;
    public MimeType type;
    public int width;
    public int height;
    public MediaDelivery delivery;
    public boolean scalable;
    public boolean maintainAspectRatio;
    public String apiFramework;

    public MediaFile(XMLObject xmlObject) {
        this.id = xmlObject.getStringOrDefault("id", null);
        // The URI comes from a URL child element when present, otherwise from the node's own text;
        // the child lookup gives null when its text is missing.
        this.uri = xmlObject.containsChild("URL") ? xmlObject.getTextOrDefault("URL", null) : xmlObject.getText();
        this.width = xmlObject.getIntOrDefault("width", 0);
        this.height = xmlObject.getIntOrDefault("height", 0);
        this.scalable = xmlObject.getBooleanOrDefault("scalable", false);
        this.apiFramework = xmlObject.getStringOrDefault("apiFramework", null);
        String deliveryText = xmlObject.getStringOrDefault("delivery", null);
        // delivery stays null when the value is absent, but is Unknown when present and
        // unrecognized.
        if (deliveryText != null) {
            this.delivery = MediaDelivery.fromString(deliveryText);
        }

        // The empty default makes a missing type classify as UNKNOWN, which LinearAd filters out.
        this.type = new MimeType(this.uri, xmlObject.getStringOrDefault("type", ""));

        // -1 marks a missing bitrate; it sorts after real bitrates and fits under any bitrate cap
        // of -1 or more.
        this.bitrate = xmlObject.getIntOrDefault("bitrate", -1);
    }

    /**
     * サイズを保持しているかの判定
     *
     * @return サイズを保持している場合 true
     */
    public boolean hasSize() {
        // Both dimensions must be positive, so the 0 defaults mean no size.
        return (width > 0 && height > 0);
    }

    /**
     * 有効なメディアファイルかの判定
     *
     * @return 有効な場合 true
     */
    public boolean isValid() {
        // Only checks that a URI is present; the format is not checked.
        return (uri != null);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("MediaFile");
        buf.append("{");
        buf.append("size:");
        buf.append("[");
        buf.append(width);
        buf.append(":");
        buf.append(height);
        buf.append("]");
        buf.append(", bitrate=");
        buf.append(bitrate);
        buf.append(", type=");
        // type is always set by the constructor, so this call does not meet a null type.
        buf.append(type.getTypeStr());
        buf.append("}");
        return buf.toString();
    }

}
