/*
 * Turns a JSON object with a "tracks" array into a list of track descriptions, each holding string
 * fields such as id, label, src and srclang plus four boolean flags. STRTracks.parse walks the
 * array and hands each element to STRTrack.parse, which fills an STRTrack.Builder key by key and
 * then calls build. Both classes also offer buildUpon, which copies the current values into a
 * fresh builder so a caller can change a few fields and build a new object. No value is validated;
 * absent keys simply leave the builder's defaults of null and false.
 */
package jp.melrovio.streaksplayer.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the track list by reference: the constructor stores the list it is given and getTracks
 * returns that same list, so changes made through either reference show up here.
 */
public class STRTracks extends STRApiObject implements Serializable {

    /**
     * All fields are final and set only by the constructor, so a changed track is made with
     * buildUpon followed by a new build.
     */
    public static final class STRTrack implements Serializable {

        /**
         * Fields start as null for strings and false for booleans, and build uses whatever is
         * current, so it can be called with any subset set and called again to get another track
         * with the same values.
         */
        public static class Builder {

            private boolean autoselect;
            private boolean forced;
            private String id;
            private boolean isDefault;
            private String kind;
            private String label;
            private boolean m3u8_embeded;
            private String src;
            private String srclang;
            private String type;

            public STRTrack.Builder autoselect(boolean autoselect) {
                this.autoselect = autoselect;
                return this;
            }

            public STRTrack build() {
                // Passes the values in the constructor's own argument order, which differs from
                // the field order: type comes third and the four booleans come last.
                return new STRTrack(
                        this.id,
                        this.label,
                        this.type,
                        this.kind,
                        this.src,
                        this.srclang,
                        this.isDefault,
                        this.autoselect,
                        this.forced,
                        this.m3u8_embeded
                );
            }

            public STRTrack.Builder forced(boolean forced) {
                this.forced = forced;
                return this;
            }

            public STRTrack.Builder id(String id) {
                this.id = id;
                return this;
            }

            public STRTrack.Builder isDefault(boolean isDefault) {
                this.isDefault = isDefault;
                return this;
            }

            public STRTrack.Builder kind(String kind) {
                this.kind = kind;
                return this;
            }

            public STRTrack.Builder label(String label) {
                this.label = label;
                return this;
            }

            public STRTrack.Builder m3u8Embeded(boolean m3u8_embeded) {
                this.m3u8_embeded = m3u8_embeded;
                return this;
            }

            public STRTrack.Builder src(String src) {
                this.src = src;
                return this;
            }

            public STRTrack.Builder srclang(String srclang) {
                this.srclang = srclang;
                return this;
            }

            public STRTrack.Builder type(String type) {
                this.type = type;
                return this;
            }

        }

        private final boolean autoselect;
        private final boolean forced;
        private final String id;
        private final boolean isDefault;
        private final String kind;
        private final String label;
        private final boolean m3u8_embeded;
        private final String src;
        private final String srclang;
        private final String type;

        /**
         * Takes the booleans positionally, so swapping isDefault, autoselect, forced or
         * m3u8_embeded at a call site compiles but mixes up the flags.
         */
        public STRTrack(String id, String label, String type, String kind, String src, String srclang, boolean isDefault, boolean autoselect, boolean forced, boolean m3u8_embeded) {
            this.id = id;
            this.label = label;
            this.type = type;
            this.kind = kind;
            this.src = src;
            this.srclang = srclang;
            this.isDefault = isDefault;
            this.autoselect = autoselect;
            this.forced = forced;
            this.m3u8_embeded = m3u8_embeded;
        }

        /**
         * Copies all ten fields, so buildUpon().build() yields a distinct STRTrack holding the
         * same values.
         */
        public STRTrack.Builder buildUpon() {
            return new STRTrack.Builder()
                    .id(this.id)
                    .label(this.label)
                    .type(this.type)
                    .kind(this.kind)
                    .src(this.src)
                    .srclang(this.srclang)
                    .isDefault(this.isDefault)
                    .autoselect(this.autoselect)
                    .forced(this.forced)
                    .m3u8Embeded(this.m3u8_embeded);
        }

        public String getId() {
            return id;
        }

        public String getKind() {
            return kind;
        }

        public String getLabel() {
            return label;
        }

        public String getSrc() {
            return src;
        }

        public String getSrclang() {
            return srclang;
        }

        public String getType(){
            return type;
        }

        public boolean isAutoselect() {
            return autoselect;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public boolean isForced() {
            return forced;
        }

        public boolean isM3u8_embeded() {
            return m3u8_embeded;
        }

        public static STRTrack parse(JsonElement json) {
            // Anything other than a JSON object, including null and JSON null, falls through to
            // the final return and gives null instead of a track.
            if (json != null && json.isJsonObject()) {
                STRTrack.Builder builder = new STRTrack.Builder();

                JsonObject trackObject = json.getAsJsonObject();

                JsonElement jsonElementId = trackObject.get("id");
                // A key that is absent, JSON null, an object or an array is skipped; a number is
                // accepted and kept as its text, so "id": 42 becomes "42". Leading and trailing
                // whitespace is trimmed from every string field.
                if (jsonElementId != null && jsonElementId.isJsonPrimitive()) {
                    builder.id(jsonElementId.getAsString().trim());
                }

                JsonElement jsonElementLabel = trackObject.get("label");
                if (jsonElementLabel != null && jsonElementLabel.isJsonPrimitive()) {
                    builder.label(jsonElementLabel.getAsString().trim());
                }

                JsonElement jsonElementType = trackObject.get("type");
                if (jsonElementType != null && jsonElementType.isJsonPrimitive()) {
                    builder.type(jsonElementType.getAsString().trim());
                }

                JsonElement jsonElementKind = trackObject.get("kind");
                if (jsonElementKind != null && jsonElementKind.isJsonPrimitive()) {
                    builder.kind(jsonElementKind.getAsString().trim());
                }

                JsonElement jsonElementSrc = trackObject.get("src");
                if (jsonElementSrc != null && jsonElementSrc.isJsonPrimitive()) {
                    builder.src(jsonElementSrc.getAsString().trim());
                }

                JsonElement jsonElementSrclang = trackObject.get("srclang");
                if (jsonElementSrclang != null && jsonElementSrclang.isJsonPrimitive()) {
                    builder.srclang(jsonElementSrclang.getAsString().trim());
                }

                JsonElement jsonElementDefault = trackObject.get("default");
                // Gson's getAsBoolean returns a JSON boolean directly and otherwise parses the
                // text, so "true" in any letter case gives true, while 1 or "yes" gives false.
                if (jsonElementDefault != null && jsonElementDefault.isJsonPrimitive()) {
                    builder.isDefault(jsonElementDefault.getAsBoolean());
                }

                JsonElement jsonElementAutoselect = trackObject.get("autoselect");
                if (jsonElementAutoselect != null && jsonElementAutoselect.isJsonPrimitive()) {
                    builder.autoselect(jsonElementAutoselect.getAsBoolean());
                }

                JsonElement jsonElementForced = trackObject.get("forced");
                if (jsonElementForced != null && jsonElementForced.isJsonPrimitive()) {
                    builder.forced(jsonElementForced.getAsBoolean());
                }

                JsonElement jsonElementM3u8_embeded = trackObject.get("m3u8_embeded");
                if (jsonElementM3u8_embeded != null && jsonElementM3u8_embeded.isJsonPrimitive()) {
                    builder.m3u8Embeded(jsonElementM3u8_embeded.getAsBoolean());
                }

                // Missing or skipped keys keep the builder's null or false, so a bare {} still
                // yields a track.
                return builder.build();
            }

            return null;
        }

    }

    /**
     * tracks stays null unless set, and build passes it on unchanged, so an STRTracks can hold a
     * null list.
     */
    public static final class Builder {

        private  List<STRTracks.STRTrack> tracks;

        public STRTracks build() {
            return new STRTracks(this.tracks);
        }

        public Builder tracks(List<STRTrack> tracks) {
            this.tracks = tracks;
            return this;
        }

    }


    private final List<STRTracks.STRTrack> tracks;

    public STRTracks(List<STRTrack> tracks) {
        this.tracks = tracks;
    }

    public List<STRTracks.STRTrack> getTracks() {
        return tracks;
    }

    /**
     * Returns a builder with a new ArrayList of rebuilt tracks, so adding or removing entries on
     * the copy leaves this object's list alone; with a null list the builder's list stays null.
     */
    public STRTracks.Builder buildUpon() {
        STRTracks.Builder builder = new STRTracks.Builder();
        if (this.tracks != null) {
            int size = this.tracks.size();
            List<STRTracks.STRTrack> tmpTracks = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                // Each element goes through buildUpon().build(), giving an equal but separate
                // STRTrack.
                tmpTracks.add(this.tracks.get(i).buildUpon().build());
            }
            builder.tracks(tmpTracks);
        }

        return builder;
    }

    /**
     * Non-object input gives null. An object without a "tracks" array gives an STRTracks whose
     * list is null, whereas an empty array gives an empty list, so callers see two different empty
     * cases.
     */
    public static STRTracks parse(JsonElement json) {
        if (json == null || !json.isJsonObject()) {
            return null;
        }

        JsonObject item = json.getAsJsonObject();

        STRTracks.Builder builder = new STRTracks.Builder();

        JsonElement jsonElement = item.get("tracks");
        if (jsonElement != null && jsonElement.isJsonArray()) {
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            int tracksSize = jsonArray.size();

            List<STRTracks.STRTrack> tracks = new ArrayList<>();
            for (int i = 0; i < tracksSize; i++) {
                STRTracks.STRTrack t = STRTracks.STRTrack.parse(jsonArray.get(i));
                // Elements that are not JSON objects are dropped, so the list can be shorter than
                // the array: [ {…}, 5, {…} ] yields two tracks, in their original order.
                if (t != null) {
                    tracks.add(t);
                }
            }
            builder.tracks(tracks);
        }

        return builder.build();
    }

}
