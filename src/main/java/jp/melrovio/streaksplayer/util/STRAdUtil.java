/*
 * Converts ad data from two sources into the player's own STRAd model: IMA SDK ad events, and VAST
 * ads from server-side insertion (SSAI). IMA conversion copies the Ad's properties and nests a
 * converted AdPodInfo and universal ad ID array. SSAI conversion builds a single-ad pod and a
 * companion list from the VastAd fields. Separate mappers translate IMA event enums and SSAI
 * event-name strings into STRAd.STRAdEventType. All methods are static and share no state.
 */
package jp.melrovio.streaksplayer.util;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.CompanionAd;
import com.google.ads.interactivemedia.v3.api.UniversalAdId;

import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRAdPodInfo;
import jp.melrovio.streaksplayer.model.STRCompanionAd;
import jp.melrovio.streaksplayer.model.STRUniversalAdId;
import jp.melrovio.streaksplayer.ssai.api.ad.CompanionAttributes;
import jp.melrovio.streaksplayer.ssai.api.ad.VastAd;
import jp.melrovio.streaksplayer.ssai.api.ad.VastCompanionAd;

/**
 * <pre>
 * ima sdk の ad オブジェクトを、Streaks project 向けに変換するユーティリティ
 * </pre>
 */
public class STRAdUtil {

	public static final String TAG = "STRAdUtil";

	/**
	 * <pre>
	 * ima sdk の ad オブジェクトを、独自の ad オブジェクトに変換する
	 * </pre>
	 * 
	 * @param adEvent
	 *            ima sdk の ad オブジェクト
	 * @param adRole
	 *            広告IMA or CSAI
	 * @return 独自の ad オブジェクト
	 */
	public static STRAd convertImaAd(AdEvent adEvent, STRAd.STRAdRoll adRole) {

		// A null event yields null, but a non-null event always yields a non-null STRAd, because
		// an event without an ad gets a blank STRAd that still carries the event type and role.
		if (adEvent == null) {
			return null;
		}

		STRAd result;
		if (adEvent.getAd() == null) {
			result = new STRAd();
		} else {
			result = createSTRAdFromImaAd(adEvent.getAd(), adRole);

		}
		// getType() must not be null here: convertImaEventType switches on it, and switching on a
		// null enum throws NullPointerException. Role is set again so that the blank-ad branch
		// also gets it.
		result.setEventType(convertImaEventType(adEvent.getType()));
		result.setRole(adRole);

		return result;
	}

	/**
	 * <pre>
	 * コンバート Ad
	 * </pre>
	 * 
	 * @param ad
	 *            広告
	 * @param adRole
	 *            役割
	 * @return コンバート広告
	 */
	public static STRAd createSTRAdFromImaAd(Ad ad, STRAd.STRAdRoll adRole) {

		// A null ad gives null; otherwise the result has the role and ad fields but no event type,
		// which convertImaAd adds afterwards.
		if (ad == null) {
			return null;
		}

		STRAd result = new STRAd();
		result.setRole(adRole);
		result.setAdId(ad.getAdId());
		result.setCreativeId(ad.getCreativeId());
		result.setCreativeAdId(ad.getCreativeAdId());
		result.setUniversalAdIds(convertUniversalAdId(ad.getUniversalAdIds()));
		result.setUniversalAdIdValue(ad.getUniversalAdIdValue());
		result.setUniversalAdIdRegistry(ad.getUniversalAdIdRegistry());
		result.setAdSystem(ad.getAdSystem());
		result.setAdWrapperIds(ad.getAdWrapperIds());
		result.setAdWrapperSystems(ad.getAdWrapperSystems());
		result.setAdWrapperCreativeIds(ad.getAdWrapperCreativeIds());
		result.setLinear(ad.isLinear());
		result.setSkippable(ad.isSkippable());
		result.setSkipTimeOffset(ad.getSkipTimeOffset());
		result.setUiDisabled(ad.isUiDisabled());
		result.setDescription(ad.getDescription());
		result.setTitle(ad.getTitle());
		result.setContentType(ad.getContentType());
		result.setAdvertiserName(ad.getAdvertiserName());
		result.setSurveyUrl(ad.getSurveyUrl());
		result.setDealId(ad.getDealId());
		result.setWidth(ad.getWidth());
		result.setHeight(ad.getHeight());
		result.setVastMediaWidth(ad.getVastMediaWidth());
		result.setVastMediaHeight(ad.getVastMediaHeight());
		result.setVastMediaBitrate(ad.getVastMediaBitrate());
		result.setTraffickingParameters(ad.getTraffickingParameters());
		result.setDuration(ad.getDuration());
		// The nested converters pass null through, so a missing pod or ID array leaves that field
		// null.
		result.setAdPodInfo(convertAdPodInfo(ad.getAdPodInfo()));
		result.setAdString(ad.toString());
		return result;
	}

	/**
	 * <pre>
	 * コンバートCompanionAd
	 * </pre>
	 * 
	 * @param companionAds
	 *            データリスト
	 * @return コンバートCompanionAd 成否 null 変換対象なし
	 */
	private static List<CompanionAd> convertCompanionAd(List<CompanionAd> companionAds) {

		// Null and empty input both give null, not an empty list.
		if (companionAds == null || companionAds.isEmpty()) {
			return null;
		}

		List<CompanionAd> result = new ArrayList<>();
		int len = companionAds.size();
		CompanionAd companionAdSrc;
		STRCompanionAd companionAdDest;
		for (int i = 0; i < len; i++) {

			companionAdSrc = companionAds.get(i);
			if (companionAdSrc == null) {
				continue;
			}

			// Because STRCompanionAd is added to a List<CompanionAd>, it must implement
			// CompanionAd. Only the resource value, API framework, width and height are copied,
			// and null entries are dropped, so the result can be shorter than the input.
			companionAdDest = new STRCompanionAd();

			companionAdDest.setResourceValue(companionAdSrc.getResourceValue());
			companionAdDest.setApiFramework(companionAdSrc.getApiFramework());
			companionAdDest.setWidth(companionAdSrc.getWidth());
			companionAdDest.setHeight(companionAdSrc.getHeight());

			result.add(companionAdDest);
		}

		return result;
	}

	/**
	 * <pre>
	 * コンバートAdPodInfo
	 * </pre>
	 * 
	 * @param adPodInfo
	 *            データ
	 * @return コンバートAdPodInfo 成否 null 変換対象なし
	 */
	private static STRAdPodInfo convertAdPodInfo(AdPodInfo adPodInfo) {

		if (adPodInfo == null) {
			return null;
		}

		STRAdPodInfo result = new STRAdPodInfo();
		result.setTotalAds(adPodInfo.getTotalAds());
		result.setAdPosition(adPodInfo.getAdPosition());
		result.setBumper(adPodInfo.isBumper());
		result.setMaxDuration(adPodInfo.getMaxDuration());
		result.setPodIndex(adPodInfo.getPodIndex());
		result.setTimeOffset(adPodInfo.getTimeOffset());

		return result;
	}

	/**
	 * <pre>
	 * コンバートSTRUniversalAdId
	 * </pre>
	 * 
	 * @param data
	 *            データリスト
	 * @return コンバートSTRUniversalAdId 成否 null 変換対象なし
	 */
	private static STRUniversalAdId[] convertUniversalAdId(UniversalAdId[] data) {

		if (data == null) {
			return null;
		}

		int len = data.length;
		// The result has the input's length and keeps indexes aligned: a null element leaves a
		// null slot instead of being compacted, so [a, null, b] becomes [A, null, B].
		STRUniversalAdId[] result = new STRUniversalAdId[len];

		UniversalAdId tempSrc;
		STRUniversalAdId tempDest;
		for (int i = 0; i < len; i++) {
			tempSrc = data[i];
			if (tempSrc == null) {
				continue;
			}

			tempDest = new STRUniversalAdId();
			tempDest.setAdIdRegistry(tempSrc.getAdIdRegistry());
			tempDest.setAdIdValue(tempSrc.getAdIdValue());

			result[i] = tempDest;
		}

		return result;
	}

	/**
	 * <pre>
	 * SSAI の広告オブジェクトを、独自の ad オブジェクトに変換する
	 * </pre>
	 * 
	 * @param adType
	 *            イベントタイプ
	 * @param adRole
	 *            広告の役割
	 * @param vastAd
	 *            SSAI の広告オブジェクト
	 * @return 独自の ad オブジェクト
	 */
	public static STRAd convertSSAIAd(STRAd.STRAdEventType adType, STRAd.STRAdRoll adRole, VastAd vastAd) {

		if (vastAd == null) {
			return null;
		}

		STRAd adData = new STRAd();
		adData.setEventType(adType);
		adData.setRole(adRole);
		adData.setAdId(vastAd.adId);
		adData.setCreativeId(vastAd.creativeId);
		adData.setAdSystem(vastAd.adSystem);
		adData.setTitle(vastAd.adTitle);
		adData.setDuration(vastAd.durationInSeconds);

		// An SSAI ad is modelled as a pod containing only itself, so total and position are both 1
		// and the pod's max duration equals the ad's duration.
		STRAdPodInfo adPodInfo = new STRAdPodInfo();
		adPodInfo.setTotalAds(1);
		adPodInfo.setAdPosition(1);
		adPodInfo.setMaxDuration(vastAd.durationInSeconds);

		// Only an ad starting at 0 seconds gets pod index 0. Every other start time gets 1, so ads
		// starting at 30 s and at 90 s both get index 1.
		if (vastAd.startTimeInSeconds == 0) {
			adPodInfo.setPodIndex(0);
		} else {
			adPodInfo.setPodIndex(1);
		}
		adPodInfo.setTimeOffset(vastAd.startTimeInSeconds);
		adData.setAdPodInfo(adPodInfo);

		VastCompanionAd companionAds[] = vastAd.companionAds;
		// The companion list is set only for a non-empty array, and null entries inside it are
		// skipped.
		if (companionAds != null && companionAds.length != 0) {
			List<STRCompanionAd> strCompanionAds = new ArrayList<>();
			int len = companionAds.length;
			for (int i = 0; i < len; i++) {
				VastCompanionAd companionAdSrc = companionAds[i];
				if (companionAdSrc == null) {
					continue;
				}

				STRCompanionAd companionAd = new STRCompanionAd();
				CompanionAttributes companionAttributes = companionAdSrc.attributes;
				if (companionAttributes != null) {
					// VAST width and height are strings, and only positive parsed values are set.
					// For example, "300" sets 300, while "0", "abc" or a null attribute leave the
					// dimension unset.
					int width = convertString(companionAttributes.width);
					if (width > 0) {
						companionAd.setWidth(width);
					}
					int height = convertString(companionAttributes.height);
					if (height > 0) {
						companionAd.setHeight(height);
					}
				}
				companionAd.setCompanionClickThrough(companionAdSrc.companionClickThrough);
				companionAd.setStaticResource(companionAdSrc.staticResource);
				strCompanionAds.add(companionAd);
			}
			adData.setCompanionsAds(strCompanionAds);
		}

		return adData;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
	 * both cases return -1. Since "-1" itself also parses to -1, callers treat any non-positive
	 * value as absent.
	 */
	private static int convertString(String number) {

		try {
			return Integer.parseInt(number);
		} catch (NumberFormatException e) {
		}
		return -1;
	}

	/**
	 * <pre>
	 * SSAI から返ってきたイベントタイプを変換
	 * </pre>
	 * 
	 * @param eventType
	 *            イベントタイプ
	 * @return {@link STRAd.STRAdEventType}
	 */
	public static STRAd.STRAdEventType convertSsaiEventType(String eventType) {

		// Names are matched case-sensitively against six VAST tracking event names; null and any
		// other name, such as "Start" or "pause", give null.
		if (eventType == null) {
			return null;
		}

		switch (eventType) {
		case "start":
			return STRAd.STRAdEventType.STARTED;
		case "midpoint":
			return STRAd.STRAdEventType.MIDPOINT;
		case "complete":
			return STRAd.STRAdEventType.COMPLETED;
		case "impression":
			return STRAd.STRAdEventType.IMPRESSION;
		case "firstQuartile":
			return STRAd.STRAdEventType.FIRST_QUARTILE;
		case "thirdQuartile":
			return STRAd.STRAdEventType.THIRD_QUARTILE;
		}
		return null;
	}

	/**
	 * <pre>
	 * ima sdk から送られてきたイベントタイプを、独自の EventType に変換する
	 * </pre>
	 * 
	 * @param eventType
	 *            イベントタイプ
	 * @return 独自の EventType
	 */
	public static STRAd.STRAdEventType convertImaEventType(AdEvent.AdEventType eventType) {

		// Each listed IMA type maps to the STRAdEventType of the same name; any IMA type not
		// listed falls to default and gives null.
		switch (eventType) {
		case ALL_ADS_COMPLETED:
			return STRAd.STRAdEventType.ALL_ADS_COMPLETED;
		case AD_BREAK_FETCH_ERROR:
			return STRAd.STRAdEventType.AD_BREAK_FETCH_ERROR;
		case CLICKED:
			return STRAd.STRAdEventType.CLICKED;
		case COMPLETED:
			return STRAd.STRAdEventType.COMPLETED;
		case CUEPOINTS_CHANGED:
			return STRAd.STRAdEventType.CUEPOINTS_CHANGED;
		case CONTENT_PAUSE_REQUESTED:
			return STRAd.STRAdEventType.CONTENT_PAUSE_REQUESTED;
		case CONTENT_RESUME_REQUESTED:
			return STRAd.STRAdEventType.CONTENT_RESUME_REQUESTED;
		case FIRST_QUARTILE:
			return STRAd.STRAdEventType.FIRST_QUARTILE;
		case LOG:
			return STRAd.STRAdEventType.LOG;
		case AD_BREAK_READY:
			return STRAd.STRAdEventType.AD_BREAK_READY;
		case MIDPOINT:
			return STRAd.STRAdEventType.MIDPOINT;
		case PAUSED:
			return STRAd.STRAdEventType.PAUSED;
		case RESUMED:
			return STRAd.STRAdEventType.RESUMED;
		case SKIPPABLE_STATE_CHANGED:
			return STRAd.STRAdEventType.SKIPPABLE_STATE_CHANGED;
		case SKIPPED:
			return STRAd.STRAdEventType.SKIPPED;
		case STARTED:
			return STRAd.STRAdEventType.STARTED;
		case TAPPED:
			return STRAd.STRAdEventType.TAPPED;
		case ICON_TAPPED:
			return STRAd.STRAdEventType.ICON_TAPPED;
		case THIRD_QUARTILE:
			return STRAd.STRAdEventType.THIRD_QUARTILE;
		case LOADED:
			return STRAd.STRAdEventType.LOADED;
		case AD_PROGRESS:
			return STRAd.STRAdEventType.AD_PROGRESS;
		case AD_BUFFERING:
			return STRAd.STRAdEventType.AD_BUFFERING;
		case AD_BREAK_STARTED:
			return STRAd.STRAdEventType.AD_BREAK_STARTED;
		case AD_BREAK_ENDED:
			return STRAd.STRAdEventType.AD_BREAK_ENDED;
		case AD_PERIOD_STARTED:
			return STRAd.STRAdEventType.AD_PERIOD_STARTED;
		case AD_PERIOD_ENDED:
			return STRAd.STRAdEventType.AD_PERIOD_ENDED;
		default:
			return null;
		}
	}
}
