/*
 * Turns a JSON object keyed by DRM key-system identifiers into a list of KeySystems, with one
 * entry for each recognised system whose value is a JSON object. Widevine and PlayReady entries
 * carry the license URL, DRM type and optional HDCP level, while a FairPlay entry is added with no
 * fields set. Entries always come in the order Widevine, PlayReady, FairPlay, whatever the key
 * order in the input, and unrecognised keys are ignored.
 */
package jp.melrovio.streaksplayer.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jp.melrovio.streaksplayer.enums.DrmType;
import jp.melrovio.streaksplayer.model.KeySystems;

/**
 * DRM のキーシステム情報を解析するためのクラス
 */
public final class KeySystemParser {

	private KeySystemParser() {
	}

	/**
	 * <pre>
	 * JSONデータを解析して、DRM関連の設定をモデルクラス {@link KeySystems} のリストに格納する
	 * </pre>
	 * 
	 * @param jsonElement
	 *            サーバーから取得したJSONデータ
	 * @return 解析したデータを格納するモデルクラス {@link KeySystems} のリスト
	 */
	@Nonnull
	public static ArrayList<KeySystems> parse(@Nullable JsonElement jsonElement) {

		// Null or non-object input yields an empty list rather than null, so callers can iterate
		// the result directly.
		if (jsonElement == null || !jsonElement.isJsonObject()) {
			return new ArrayList<>();
		}

		// 戻り値
		ArrayList<KeySystems> keySystemsList = new ArrayList<>();

		JsonObject jsonObject = jsonElement.getAsJsonObject();

		// Widevine
		JsonElement widevineElement = jsonObject.get("com.widevine.alpha");
		if (widevineElement != null && widevineElement.isJsonObject()) {

			JsonObject widevineObject = widevineElement.getAsJsonObject();

			JsonElement licenseUrlElement = widevineObject.get("license_url");

			KeySystems.Builder builder = new KeySystems.Builder();
			// The license URL and DRM type are set only together; without a primitive license_url
			// the entry is still added but carries neither.
			if ((licenseUrlElement != null) && licenseUrlElement.isJsonPrimitive()) {
				builder.licenseUrl(licenseUrlElement.getAsString()).drmType(DrmType.WIDE_VINE);
			}

			// The HDCP level is read on its own, so it is kept even when license_url is absent.
			if (widevineObject.has("hdcp_level")) {

				builder.hdcpLevel(widevineObject.get("hdcp_level").getAsString());
			}

			keySystemsList.add(builder.build());
		}

		// PlayReady
		JsonElement playReadyElement = jsonObject.get("com.microsoft.playready");
		if (playReadyElement != null && playReadyElement.isJsonObject()) {

			JsonObject playReadyObject = playReadyElement.getAsJsonObject();

			JsonElement licenseUrlElement = playReadyObject.get("license_url");

			KeySystems.Builder builder = new KeySystems.Builder();
			if (licenseUrlElement != null && licenseUrlElement.isJsonPrimitive()) {
				builder.licenseUrl(licenseUrlElement.getAsString()).drmType(DrmType.PLAY_READY);
			}

			if (playReadyObject.has("hdcp_level")) {

				builder.hdcpLevel(playReadyObject.get("hdcp_level").getAsString());
			}
			keySystemsList.add(builder.build());
		}

		// fair_play
		JsonElement fairPlayElement = jsonObject.get("com.apple.fps.1_0");
		if (fairPlayElement != null && fairPlayElement.isJsonObject()) {

			keySystemsList.add(new KeySystems.Builder().build());
		}

		return keySystemsList;
	}
}
