/*
 * Reads the analytics session settings (host, session, ping_time, session_expire, session_max_age)
 * from a JSON object into an STRMetrics. Each field is optional: a missing or non-primitive string
 * becomes null, and a missing or non-primitive number becomes 0. Null or non-object input returns
 * null instead of an STRMetrics.
 */
package jp.melrovio.streaksplayer.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jp.melrovio.streaksplayer.model.STRMetrics;

/**
 * MetricsParser
 *
 */
public class MetricsParser {

	/**
	 * JSON keys read by parse; session_expire is read as a long, while ping_time and
	 * session_max_age are read as int.
	 */
	private static final String KEY_HOST = "host";
	private static final String KEY_SESSION = "session";
	private static final String KEY_PING_TIME = "ping_time";
	private static final String KEY_SESSION_EXPIRE = "session_expire";
	private static final String KEY_SESSION_MAX_AGE = "session_max_age";

	private MetricsParser() {
	}

	/**
	 * Streaks Ad Server analytics,metrics解析
	 * 
	 * @param jsonElement
	 *            解析対象 JsonElement
	 * @return STRMetrics 取得値を格納する。 nullの場合は解析失敗
	 */
	@Nonnull
	public static STRMetrics parse(@Nullable JsonElement jsonElement) {

		if (jsonElement == null || !jsonElement.isJsonObject()) {
			return null;
		}
		JsonObject jsonObject = jsonElement.getAsJsonObject();
		if (jsonObject == null || !jsonObject.isJsonObject()) {
			return null;
		}

		jsonObject = jsonObject.getAsJsonObject();
		JsonElement jsonTemp = jsonObject.get(KEY_HOST);
		String host = (jsonTemp != null && jsonTemp.isJsonPrimitive()) ?
			jsonTemp.getAsJsonPrimitive().getAsString() :
			null;
		jsonTemp = jsonObject.get(KEY_SESSION);
		String session = (jsonTemp != null && jsonTemp.isJsonPrimitive()) ?
			jsonTemp.getAsJsonPrimitive().getAsString() :
			null;
		jsonTemp = jsonObject.get(KEY_SESSION_EXPIRE);
		// Gson converts a string primitive such as "300" to 300, but a non-numeric string makes
		// getAsLong throw NumberFormatException, which is not caught here.
		long sessionExpire = (jsonTemp != null && jsonTemp.isJsonPrimitive()) ?
			jsonTemp.getAsJsonPrimitive().getAsLong() :
			0;
		jsonTemp = jsonObject.get(KEY_PING_TIME);
		int pingTime = (jsonTemp != null && jsonTemp.isJsonPrimitive()) ?
			jsonTemp.getAsJsonPrimitive().getAsInt() :
			0;
		jsonTemp = jsonObject.get(KEY_SESSION_MAX_AGE);
		int sessionMaxAge = (jsonTemp != null && jsonTemp.isJsonPrimitive()) ?
			jsonTemp.getAsJsonPrimitive().getAsInt() :
			0;
		return new STRMetrics(host, session, sessionExpire, pingTime, sessionMaxAge);
	}
}
