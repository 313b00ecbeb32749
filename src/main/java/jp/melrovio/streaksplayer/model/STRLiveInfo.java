/*
 * Holds live stream information read from JSON: an id, a reference id, an EPG id and an optional
 * preview image with an image address. parse fills a Builder key by key and builds an instance
 * whose fields are final. buildUpon returns a Builder preloaded with the current values so that a
 * changed copy can be made. PreviewImage follows the same parse, Builder and buildUpon pattern for
 * its single src field.
 */
package jp.melrovio.streaksplayer.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;

/**
 * ライブ情報
 */
public class STRLiveInfo extends STRApiObject implements Serializable {

    /**
     * ID
     */
    private final String id;

    /**
     * リファレンスID
     */
    private final String refId;

    /**
     * EPG ID
     */
    private final String epgId;

    /**
     * プレビューイメージ
     */
    private final PreviewImage previewImage;

    public STRLiveInfo(String id, String refId, String epgId, PreviewImage previewImage) {
        this.id = id;
        this.refId = refId;
        this.epgId = epgId;
        this.previewImage = previewImage;
    }

    /**
     * Returns null for null or non-object input; absent keys, JSON null values and arrays leave
     * the matching field null.
     */
    public static STRLiveInfo parse(JsonElement element) {

        if (element == null || !element.isJsonObject()) {
            return null;
        }

        Builder builder = new Builder();
        JsonObject jsonObject = element.getAsJsonObject();

        JsonElement jsonElement = jsonObject.get("id");
        if (jsonElement != null && jsonElement.isJsonPrimitive()) {
            // Strings are trimmed, so an id of " abc " is stored as "abc"; the same applies to
            // ref_id, epg_id and the preview src.
            builder.id(jsonElement.getAsString().trim());
        }

        jsonElement = jsonObject.get("ref_id");
        if (jsonElement != null && jsonElement.isJsonPrimitive()) {
            builder.refId(jsonElement.getAsString().trim());
        }

        jsonElement = jsonObject.get("epg_id");
        if (jsonElement != null && jsonElement.isJsonPrimitive()) {
            builder.epgId(jsonElement.getAsString().trim());
        }

        jsonElement = jsonObject.get("preview_image");
        // preview_image must be an object; any other value leaves previewImage null, as a missing
        // key does.
        if (jsonElement != null && jsonElement.isJsonObject()) {
            builder.previewImage(PreviewImage.parse(jsonElement));
        }

        return builder.build();
    }

    /**
     * The new Builder holds the same PreviewImage instance rather than a copy, so the built copy
     * shares it; that object's only field is final and has no setter.
     */
    public Builder buildUpon() {
        return new Builder()
                .id(id)
                .refId(refId)
                .epgId(epgId)
                .previewImage(previewImage);
    }

    public String getEpgId() {
        return epgId;
    }

    public String getId() {
        return id;
    }

    public PreviewImage getPreviewImage() {
        return previewImage;
    }

    public String getRefId() {
        return refId;
    }

    @Override
    public String toString() {
        return "STRLiveInfo{" +
                "id='" + id + '\'' +
                ", refId='" + refId + '\'' +
                ", epgId='" + epgId + '\'' +
                ", previewImage=" + previewImage +
                '}';
    }

    /**
     * プレビューイメージ
     */
    public static class PreviewImage implements Serializable {

        /**
         * Package-private and final; getSrc is the public way to read it.
         */
        final String src;

        public PreviewImage(String src) {
            this.src = src;
        }

        /**
         * Same rules as the outer parse: null for a non-object input, and a trimmed src, or null
         * when src is absent or not a primitive.
         */
        public static PreviewImage parse(JsonElement element) {

            if (element == null || !element.isJsonObject()) {
                return null;
            }

            Builder builder = new Builder();
            JsonObject jsonObject = element.getAsJsonObject();

            JsonElement jsonElement = jsonObject.get("src");
            if (jsonElement != null && jsonElement.isJsonPrimitive()) {
                builder.src(jsonElement.getAsString().trim());
            }

            return builder.build();
        }

        public Builder buildUpon() {
            return new Builder()
                    .src(this.src);
        }

        /**
         * プレビュー画像のURLを取得します。
         *
         * @return プレビュー画像のURL
         */
        public String getSrc() {
            return src;
        }

        @Override
        public String toString() {
            return "PreviewImage{" +
                    "src='" + src + '\'' +
                    '}';
        }

        public static class Builder {

            String src;

            public PreviewImage build() {
                return new PreviewImage(src);
            }

            public Builder src(String src) {
                this.src = src;
                return this;
            }

        }

    }

    /**
     * Fields are package-private and all start null; build passes them to the constructor
     * unchanged, and each setter returns this for chaining.
     */
    public static class Builder {

        String id;

        String refId;

        String epgId;

        PreviewImage previewImage;

        public STRLiveInfo build() {
            return new STRLiveInfo(id, refId, epgId, previewImage);
        }

        public Builder epgId(String epgId) {
            this.epgId = epgId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder previewImage(PreviewImage previewImage) {
            this.previewImage = previewImage;
            return this;
        }

        public Builder refId(String refId) {
            this.refId = refId;
            return this;
        }

    }
}
