/*
 * Builds an STRMedia from the media JSON returned by the server and rewrites the ad tag URLs of
 * CSAI ads. fromJson copies the id, ref_id, project_id, type and ad_fields, and hands source
 * parsing to STRSourceUtil. replaceAdSrc first fills bracketed placeholders in each ad's original
 * src from a parameter map. It then appends the leftover parameters as a query for mid-roll ads
 * and fills the built-in timestamp, correlator, random and referer placeholders. The source-level
 * overload applies this to every source.
 */
package jp.melrovio.streaksplayer.util;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.melrovio.streaksplayer.model.STRCSAIAd;
import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.platform.STRPlatform;

/**
 * 動画のメタデータを解析するためのクラス
 */
public class STRMediaUtil {

	/**
	 * Matches one placeholder, and group 2 is the key. The '|' inside each class is literal, so a
	 * pipe also acts as a delimiter and never appears in a key. Mixed pairs such as "{key]" match
	 * as well.
	 */
	private static final Pattern REGEX_AD_TAG = Pattern.compile("([\\[|\\{])([^\\[|\\{|\\]|\\}]+?)([\\]|\\}])");

	/**
	 * <pre>
	 * JSONデータを解析して、モデルクラス {@link STRMedia} に格納する
	 * </pre>
	 * 
	 * @param jsonData
	 *            サーバーから取得したJSONデータ
	 * @return 解析したデータを格納するモデルクラス {@link STRMedia}
	 * @deprecated 今後は{@link #fromJson(String jsonData, STRPlatform platform)}の使用を推奨
	 */
	@Deprecated
	public static STRMedia fromJson(String jsonData) {

		// Passes a null platform on to STRSourceUtil.parse.
		return fromJson(jsonData, null);
	}

	/**
	 * <pre>
	 * JSONデータを解析して、モデルクラス {@link STRMedia} に格納する。
	 * </pre>
	 *
	 * @param jsonData サーバーから取得したJSONデータ
	 * @param platform プラットフォーム情報を取得する{@link STRPlatform}
	 * @return 解析したデータを格納するモデルクラス {@link STRMedia}
	 */
	public static STRMedia fromJson(String jsonData, STRPlatform platform) {

		Gson gson = new Gson();

		STRMedia.Builder builder = new STRMedia.Builder();

		JsonObject jsonObject = gson.fromJson(jsonData, JsonObject.class);

		JsonElement jsonElement;

		jsonElement = jsonObject.get("id");
		if (jsonElement != null && jsonElement.isJsonPrimitive()) {
			JsonPrimitive value = jsonElement.getAsJsonPrimitive();
			// String fields are trimmed, so " abc " is stored as "abc"; a non-primitive value
			// leaves the builder field unset.
			builder.id(value.getAsString().trim());
		}

		jsonElement = jsonObject.get("ref_id");
		if (jsonElement != null && jsonElement.isJsonPrimitive()) {
			JsonPrimitive value = jsonElement.getAsJsonPrimitive();
			builder.refId(value.getAsString().trim());
		}

		jsonElement = jsonObject.get("project_id");
		if (jsonElement != null && jsonElement.isJsonPrimitive()) {
			JsonPrimitive value = jsonElement.getAsJsonPrimitive();
			builder.projectId(value.getAsString().trim());
		}

		jsonElement = jsonObject.get("ad_fields");
		if (jsonElement != null && jsonElement.isJsonObject()) {
			// LinkedHashMap keeps the JSON key order of ad_fields.
			Type type = new TypeToken<LinkedHashMap<String, String>>() {
			}.getType();
			Map<String, String> value = gson.fromJson(jsonElement, type);
			builder.adFields(value);
		}

		jsonElement = jsonObject.get("type");
		if (jsonElement != null && jsonElement.isJsonPrimitive()) {
			JsonPrimitive value = jsonElement.getAsJsonPrimitive();
			builder.type(value.getAsString().trim());
		}

		builder.sources(STRSourceUtil.parse(jsonObject, platform));

		return builder.build();
	}

	/**
	 * <pre>
	 * 各ソースの広告ソース配列の要素でプレースホルダを置換
	 * </pre>
	 *
	 * @param streamSrc
	 *            ソースの配列
	 * @param adParams
	 *            広告タグの置換文字列
	 * @param prefix
	 *            プレースホルダ先行文字列
	 */
	public static ArrayList<STRSource> replaceAdSrc(ArrayList<STRSource> streamSrc,
		Map<String, String> adParams, String prefix) {

		ArrayList<STRSource> result;

		// If either argument is null, streamSrc itself is returned; otherwise each source is
		// rebuilt with its replaced ad list, and the input list is not modified.
		if (streamSrc == null || adParams == null) {
			result = streamSrc;
		} else {
			result = new ArrayList<>();
			for (STRSource source : streamSrc) {
				result.add(source.buildUpon().csaiAds(replaceAdSrc(source.getCsaiAds(), adParams, prefix)).build());
			}
		}
		return result;
	}

	/**
	 * <pre>
	 * 広告ソース配列の要素でプレースホルダを置換
	 * </pre>
	 *
	 * @param csaiAds
	 *            広告ソースの配列
	 * @param adParams
	 *            広告タグの置換文字列
	 * @param prefix
	 *            プレースホルダ先行文字列
	 */
	public static List<STRCSAIAd> replaceAdSrc(List<STRCSAIAd> csaiAds,
		Map<String, String> adParams, String prefix) {

		List<STRCSAIAd> result;

		// パラメータが無い場合は置換しない
		if (csaiAds == null || adParams == null) {
			result = csaiAds;
		} else {
			result = new ArrayList<>();

			for (STRCSAIAd csaiAd : csaiAds) {

				// Null ads are dropped from the result, while ads with an empty original src are
				// kept unchanged.
				if (csaiAd == null) {
					continue;
				}

				String orgSrc = csaiAd.getOrgSrc();
				if (TextUtils.isEmpty(orgSrc)) {
					result.add(csaiAd);
					continue;
				}

				// クエリ付加用にコピーしておく
				Map<String, String> queryParams = new HashMap<>(adParams);
				int srcOffsetType = csaiAd.getOffsetType();

				// 置換後の文字列
				StringBuffer replaced;
				Matcher matcher;
				StringBuffer sb = new StringBuffer().append(orgSrc);

				if (TextUtils.isEmpty(prefix)) {
					// プレースホルダ置換

					matcher = REGEX_AD_TAG.matcher(sb.toString());
					replaced = new StringBuffer();

					// A placeholder stays in the text when its value is missing or empty, because
					// skipping appendReplacement lets the next append copy the match verbatim. For
					// example, "sz=[size]&c=[cust]" with size "640x480" and an empty cust gives
					// "sz=640x480&c=[cust]".
					while (matcher.find()) {
						String key = matcher.group(2);
						if (queryParams.containsKey(key)) {
							String value = queryParams.get(key);

							// 値が空でない場合のみ置換する
							if (!TextUtils.isEmpty(value)) {
								matcher.appendReplacement(replaced, Matcher.quoteReplacement(value));
							}
						}

						// プレースホルダに現れたキーはクエリ付加の対象から外す
						queryParams.remove(key);
					}

					matcher.appendTail(replaced);
					sb = new StringBuffer().append(replaced.toString());

				} else {

					// プレフィックス付きのプレースホルダを置換

					matcher = REGEX_AD_TAG.matcher(orgSrc);
					replaced = new StringBuffer();

					while (matcher.find()) {
						String key = matcher.group(2);
						// With a prefix, only keys that start with it are looked up, after
						// stripping it. With prefix "p_", "{p_size}" takes adParams "size", while
						// "[size]" stays as written; a key leaves queryParams only when adParams
						// has it.
						if (key != null && key.startsWith(prefix)) {
							String originKey = key.substring(prefix.length());

							if (adParams.containsKey(originKey)) {

								String value = adParams.get(originKey);
								// 値が空でない場合のみ置換する
								if (!TextUtils.isEmpty(value)) {
									matcher.appendReplacement(replaced, Matcher.quoteReplacement(value));
								}
								queryParams.remove(originKey);
							}
						}
					}

					matcher.appendTail(replaced);
					sb = new StringBuffer().append(replaced.toString());
				}

				// 引用位置がsrc 末尾の場合はクエリ付加を行う。
				if (srcOffsetType == STRCSAIAd.OFFSET_MID_ROLL && !queryParams.isEmpty()) {
					// Uri.Builder percent-encodes the appended keys and values, and a null value
					// is sent as an empty parameter such as "k=".
					Uri.Builder uriBuilder = Uri.parse(sb.toString()).buildUpon();
					for (Map.Entry<String, String> adParam : queryParams.entrySet()) {

						String value = adParam.getValue();
						if (value == null) {
							value = "";
						}
						uriBuilder.appendQueryParameter(adParam.getKey(), value);
					}

					sb = new StringBuffer().append(uriBuilder.toString());
				}
				orgSrc = sb.toString();

				// 置換後の文字列が空の場合は、合成処理を行わない
				if (!TextUtils.isEmpty(orgSrc)) {

					// src内でのprefixなし置換対象名を置換
					String time = String.valueOf(System.currentTimeMillis());
					// Both placeholders get the same millisecond timestamp. Without a prefix,
					// adParams may already have filled them in the regex pass, which runs first.
					orgSrc = orgSrc.replace("[timestamp]", time).replace("[correlator]", time);

					// 10桁の乱数で置換
					StringBuilder randomBuffer = new StringBuilder();
					for (int i = 0; i < 10; i++) {
						int rand = new Random().nextInt(10);
						randomBuffer.append(rand);
					}
					// Parsing through Long drops leading zeros, so the digits "0048213377" become
					// "48213377", and the value can be shorter than ten digits.
					String random = String.valueOf(Long.valueOf(randomBuffer.toString()));
					orgSrc = orgSrc.replace("[avail.random]", random);

					orgSrc = orgSrc.replace("[session.referer]", "");
				}

				// The unmodified original src is passed along with the rewritten one.
				result.add(new STRCSAIAd(csaiAd.getType(), csaiAd.getOrgSrc(), orgSrc, csaiAd.getTimeOffset()));
			}
		}
		return result;
	}
}
