/*
 * Turns an advertising settings JSON object into a mutable settings holder for ad playback. The
 * holder covers repeat, preroll skipping, reset after postroll, three fetch timeouts, a preload
 * time and two ad-break switches. parse reads each key into a Builder, whose build copies every
 * value into a new instance through the setters. Keys that are missing or are not JSON primitives
 * keep the Builder defaults, which are false for the switches and -1 for the four integer values.
 * After parsing, callers may change any value through the setters.
 */
package jp.melrovio.streaksplayer.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;

/**
 * 広告設定
 */
public class STRAdvertising implements Serializable {

    /**
     * Fixed version for Java serialization, so saved instances stay readable while the field
     * layout stays compatible; an incompatible field change may need a new value.
     */
    private static final long serialVersionUID = 343219081907523433L;

    /**
     * 広告の繰り返し。
     */
    private boolean repeat;

    /**
     * プレロールをスキップする
     */
    private boolean skipPreroll;

    /**
     * ポストロール再生後にリセットする。
     * デフォルト:false。
     */
    private boolean resetAfterPostroll;

    /**
     * 広告取得処理タイムアウト
     */
    private int timeout;

    /**
     * [プレロール用]広告取得処理タイムアウト
     */
    private int prerollTimeout;

    /**
     * [ポストロール用]広告取得処理タイムアウト
     */
    private int postrollTimeout;

    /**
     * [AdBreak]-プリロード機能-
     * プリロード時間
     */
    private int preloadTime;

    /**
     * [AdBreak]-プリロード機能-
     * Default: false
     */
    private boolean enablePreload;

    /**
     * [AdBreak]-ライブエッジのCUEを無視する-
     * Default: false
     */
    private boolean ignoreLiveEdgeCue;

    /**
     * Returns null when the input is null or not a JSON object, so callers must handle null; an
     * empty object yields an instance holding only the Builder defaults.
     */
    public static STRAdvertising parse(JsonElement element) {

        if (element == null || !element.isJsonObject()) {
            return null;
        }

        JsonObject jsonObject = element.getAsJsonObject();
        if (!jsonObject.isJsonObject()) {
            return null;
        }

        // Starting from a Builder rather than a bare instance means absent keys end up as -1 for
        // the integer settings instead of the field default 0.
        Builder builder = new Builder();

        JsonElement repeat = jsonObject.get("repeat");
        if (repeat != null && repeat.isJsonPrimitive()) {
            // Gson's getAsBoolean returns a JSON boolean as is and parses a string primitive with
            // Boolean.parseBoolean, so "TRUE" gives true and any other text gives false; the same
            // holds for the other boolean keys.
            builder.repeat = repeat.getAsBoolean();
        }

        JsonElement skipPreroll = jsonObject.get("skipPreroll");
        if (skipPreroll != null && skipPreroll.isJsonPrimitive()) {
            builder.skipPreroll = skipPreroll.getAsBoolean();
        }

        JsonElement resetAfterPostroll = jsonObject.get("resetAfterPostroll");
        if (resetAfterPostroll != null && resetAfterPostroll.isJsonPrimitive()) {
            builder.resetAfterPostroll = resetAfterPostroll.getAsBoolean();
        }

        JsonElement timeout = jsonObject.get("timeout");
        if (timeout != null && timeout.isJsonPrimitive()) {
            // getAsInt truncates a fractional number, so 2.9 becomes 2, and a string that is not a
            // number makes Gson throw NumberFormatException out of parse; the same holds for the
            // other integer keys.
            builder.timeout = timeout.getAsInt();
        }

        JsonElement prerollTimeout = jsonObject.get("prerollTimeout");
        if (prerollTimeout != null && prerollTimeout.isJsonPrimitive()) {
            builder.prerollTimeout = prerollTimeout.getAsInt();
        }

        JsonElement postrollTimeout = jsonObject.get("postrollTimeout");
        if (postrollTimeout != null && postrollTimeout.isJsonPrimitive()) {
            builder.postrollTimeout = postrollTimeout.getAsInt();
        }

        JsonElement preloadTime = jsonObject.get("preloadTime");
        if (preloadTime != null && preloadTime.isJsonPrimitive()) {
            builder.preloadTime = preloadTime.getAsInt();
        }

        JsonElement enablePreload = jsonObject.get("enablePreload");
        if (enablePreload != null && enablePreload.isJsonPrimitive()) {
            builder.enablePreload = enablePreload.getAsBoolean();
        }

        JsonElement ignoreLiveEdgeCue = jsonObject.get("ignoreLiveEdgeCue");
        if (ignoreLiveEdgeCue != null && ignoreLiveEdgeCue.isJsonPrimitive()) {
            builder.ignoreLiveEdgeCue = ignoreLiveEdgeCue.getAsBoolean();
        }

        return builder.build();
    }

    public int getPostrollTimeout() {
        return postrollTimeout;
    }

    public int getPreloadTime() {
        return preloadTime;
    }

    public int getPrerollTimeout() {
        return prerollTimeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isEnablePreload() {
        return enablePreload;
    }

    public boolean isIgnoreLiveEdgeCue() {
        return ignoreLiveEdgeCue;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public boolean isResetAfterPostroll() {
        return resetAfterPostroll;
    }

    public boolean isSkipPreroll() {
        return skipPreroll;
    }

    public void setEnablePreload(boolean enablePreload) {
        this.enablePreload = enablePreload;
    }

    public void setIgnoreLiveEdgeCue(boolean ignoreLiveEdgeCue) {
        this.ignoreLiveEdgeCue = ignoreLiveEdgeCue;
    }

    public void setPostrollTimeout(int postrollTimeout) {
        this.postrollTimeout = postrollTimeout;
    }

    public void setPreloadTime(int preloadTime) {
        this.preloadTime = preloadTime;
    }

    public void setPrerollTimeout(int prerollTimeout) {
        this.prerollTimeout = prerollTimeout;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setResetAfterPostroll(boolean resetAfterPostroll) {
        this.resetAfterPostroll = resetAfterPostroll;
    }

    public void setSkipPreroll(boolean skipPreroll) {
        this.skipPreroll = skipPreroll;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Mutable holder for parse results with public fields; the integer fields start at -1, which
     * parse leaves in place when the matching key is absent, so a built instance then reports -1
     * rather than 0.
     */
    public static class Builder {
        public boolean ignoreLiveEdgeCue;
        public boolean enablePreload;
        public boolean repeat;
        public boolean skipPreroll;
        public boolean resetAfterPostroll;
        public int timeout = -1;
        public int prerollTimeout = -1;
        public int postrollTimeout = -1;
        public int preloadTime = -1;

        /**
         * Copies each Builder field into a fresh instance; the Builder is not reset, so it can
         * build further instances with the same values.
         */
        public STRAdvertising build() {
            STRAdvertising advertising = new STRAdvertising();
            advertising.setRepeat(repeat);
            advertising.setSkipPreroll(skipPreroll);
            advertising.setResetAfterPostroll(resetAfterPostroll);
            advertising.setTimeout(timeout);
            advertising.setPrerollTimeout(prerollTimeout);
            advertising.setPostrollTimeout(postrollTimeout);
            advertising.setPreloadTime(preloadTime);
            advertising.setEnablePreload(enablePreload);
            advertising.setIgnoreLiveEdgeCue(ignoreLiveEdgeCue);
            return advertising;
        }

    }

}
