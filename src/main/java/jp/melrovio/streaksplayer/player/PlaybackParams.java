package jp.melrovio.streaksplayer.player;

import jp.melrovio.streaksplayer.model.DashSkipOption;

/**
 * 再生パラメーター.
 */
public class PlaybackParams {

	/**
	 * コネクションのタイムアウトのデフォルト値.
	 */
	public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8 * 1000;

	/**
	 * 読み込みのタイムアウトのデフォルト値.
	 */
	public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8 * 1000;

	/** 準備後に自動的に再生するか. */
	boolean autoPlay = true;

	/** HLSで字幕の宣言がない場合にCEA-608を公開するか. */
	boolean exposeCea608WhenMissingDeclarationsForHLS;

	/** ロードが失敗した場合にURLを差し替えるか. */
	boolean isReplaceUrlIfLoadFailed = false;

	/** ビデオフレームに同期させるか. */
	boolean isVideoFrameSync = false;

	/** 開始ポジション指定. 単位：ms. */
	long startPositionMs = 0;

	/** DASHのスキップ設定. */
	DashSkipOption dashSkipOption;

	/**
	 * Whether the license URL is always used. It is false by default and is changed through
	 * isForceLicenseUrl(boolean) or by same-package code, since the field is package-private.
	 */
	boolean isForceLicenseUrl = false;

	/** Key Rotation(鍵のローリング)対応. */
	boolean isKeyRotation = true;

	/** ライブで遅れた場合にリトライを行うかどうか. */
	boolean isLiveBehindRetry = true;

	/** If true, cross-protocol redirects will be enabled when using default HttpDataSourceFactory. */
	boolean allowCrossProtocolRedirects = false;

	/** コネクトのタイムアウト (单位是毫秒).
	 */
	int connectTimeoutMillis = DEFAULT_CONNECT_TIMEOUT_MILLIS;

	/** レスポンスのタイムアウト (单位是毫秒).
	 */
	int readTimeoutMillis = DEFAULT_READ_TIMEOUT_MILLIS;

	/**
	 * Every new instance gets its own DashSkipOption with skip-on-last-failure enabled, so
	 * changing one instance's option never affects another.
	 */
	public PlaybackParams() {
		this.dashSkipOption = new DashSkipOption();
		this.dashSkipOption.isSkipWhenLastFail = true;
		// Only HTTP 404 is listed as skippable by default. Replace the array or the whole option
		// to change this.
		this.dashSkipOption.skipErrorCode = new int[]{404};
	}

	/**
	 * HTTP でcross-protocol redirectsを許可するかを設定します
	 *
	 * @param allowCrossProtocolRedirects true で許可.
	 * @return このインスタンスを返します.
	 */
	public PlaybackParams allowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
		this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
		return this;
	}

	/**
	 * 準備後に自動的に再生するかを設定します、デフォルトは true.
	 * @param autoPlay 自動的に再生する場合は true.
	 * @return このインスタンスを返します.
	 */
	public PlaybackParams autoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
		return this;
	}

	/**
	 * コネクションのタイムアウト(msec)を設定します.
	 *
	 * @param connectTimeoutMillis コネクションのタイムアウト(msec).
	 * @return このインスタンスを返します.
	 */
	public PlaybackParams connectTimeoutMillis(int connectTimeoutMillis) {
		// There is no range check. Zero or negative values are stored as given and reach the HTTP
		// factory in PlayerDataSourceProvider unchanged.
		this.connectTimeoutMillis = connectTimeoutMillis;
		return this;
	}

	/**
	 * DASHのスキップ設定を設定します.
	 *
	 * @param dashSkipOption {@link DashSkipOption}.
	 * @return このインスタンスを返します.
	 */
	public PlaybackParams dashSkipOption(DashSkipOption dashSkipOption) {
		// The reference is stored, not copied, so later changes the caller makes to the option are
		// visible here. Passing null replaces the default, and toString then prints null.
		this.dashSkipOption = dashSkipOption;
		return this;
	}

	/**
	 * HLSで字幕の宣言がない場合にCEA-608を公開するかを設定します.
	 *
	 * @param exposeCea608WhenMissingDeclarationsForHLS 公開する場合は true.
	 * @return このインスタンスを返します.
	 */
	public PlaybackParams exposeCea608WhenMissingDeclarationsForHLS(boolean exposeCea608WhenMissingDeclarationsForHLS) {
		this.exposeCea608WhenMissingDeclarationsForHLS = exposeCea608WhenMissingDeclarationsForHLS;
		return this;
	}

	/**
	 * 必ずライセンスURLを使うかどうかを設定します、デフォルトは false.
	 *
	 * @param isForceLicenseUrl 必ずライセンスURLを使うかどうか true/false.
	 * @return このインスタンスを返します.
	 */
	public PlaybackParams isForceLicenseUrl(boolean isForceLicenseUrl) {
		this.isForceLicenseUrl = isForceLicenseUrl;
		return this;
	}

	/**
	 * Key Rotation(鍵のローリング)対応を行うかどうかを設定します、デフォルトは true.
	 *
	 * @param isKeyRotation Key Rotation(鍵のローリング)対応を行うかどうか true/false.
	 * @return このインスタンスを返します.
	 */
	public PlaybackParams isKeyRotation(boolean isKeyRotation) {
		this.isKeyRotation = isKeyRotation;
		return this;
	}

	/**
	 * ライブで遅れた場合にリトライを行うかどうかを設定します、デフォルトは true.
	 *
	 * @param isLiveBehindRetry リトライを行うかどうか true/false.
	 * @return このインスタンスを返します.
	 */
	public PlaybackParams isLiveBehindRetry(boolean isLiveBehindRetry) {
		this.isLiveBehindRetry = isLiveBehindRetry;
		return this;
	}

	/**
	 * ロードに失敗した場合にURLを差し替えるかどうかを設定します.
	 *
	 * @param isReplaceUrlIfLoadFailed ロードが失敗した場合にURLを差し替えるか true/false.
	 * @return このインスタンスを返します.
	 */
	public PlaybackParams isReplaceUrlIfLoadFailed(boolean isReplaceUrlIfLoadFailed) {
		this.isReplaceUrlIfLoadFailed = isReplaceUrlIfLoadFailed;
		return this;
	}

	/**
	 * ビデオフレームに同期させるかどうかを設定します.
	 *
	 * @param isVideoFrameSync ビデオフレームに同期させるかどうか true/false.
	 * @return このインスタンスを返します.
	 */
	public PlaybackParams isVideoFrameSync(boolean isVideoFrameSync) {
		this.isVideoFrameSync = isVideoFrameSync;
		return this;
	}

	/**
	 * レスポンスのタイムアウト(msec)を設定します.
	 *
	 * @param readTimeoutMillis レスポンスのタイムアウト(msec).
	 * @return このインスタンスを返します.
	 */
	public PlaybackParams readTimeoutMillis(int readTimeoutMillis) {
		this.readTimeoutMillis = readTimeoutMillis;
		return this;
	}

	/**
	 * 再生開始位置を指定します 単位：ms.
	 *
	 * @param startPositionMs 再生開始位置 単位：ms.
	 * @return このインスタンスを返します.
	 */
	public PlaybackParams startPositionMs(long startPositionMs) {
		// This is stored without validation. The default 0 is used when it is never set.
		this.startPositionMs = startPositionMs;
		return this;
	}

	/**
	 * Every field is listed here. Add new fields to this string too, or they will not appear in
	 * logs.
	 */
	@Override
	public String toString() {
		return "PlaybackParams{" +
			 "autoPlay=" + autoPlay +
			 ", exposeCea608WhenMissingDeclarationsForHLS=" + exposeCea608WhenMissingDeclarationsForHLS +
			 ", isReplaceUrlIfLoadFailed=" + isReplaceUrlIfLoadFailed +
			 ", isVideoFrameSync=" + isVideoFrameSync +
			 ", startPositionMs=" + startPositionMs +
			 ", dashSkipOption=" + dashSkipOption +
			 ", isForceLicenseUrl=" + isForceLicenseUrl +
			 ", isKeyRotation=" + isKeyRotation +
			 ", isLiveBehindRetry=" + isLiveBehindRetry +
			 ", connectTimeoutMillis=" + connectTimeoutMillis +
			 ", readTimeoutMillis=" + readTimeoutMillis +
			 '}';
	}
}
