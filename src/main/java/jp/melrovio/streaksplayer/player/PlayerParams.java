package jp.melrovio.streaksplayer.player;

import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.subtitle.STRSubtitleView;

/**
 * プレイヤーパラメーター.
 */
public class PlayerParams {

	/** リトライデフォルト回数*/
	static int defaultRetryCount = 10;
	/** リトライデフォルト間隔Ms(デフォルト: 3 * 1000msec) */
	static long defaultRetryIntervalMs = 3 * 1000L;
	/** バッファリングデフォルトタイムアウト時間 */
	static long defaultBufferingTimeoutMillis = 30 * 1000L;

	/** 広告ライブラリタイプ: 独自 (単一). */
	@Deprecated
	public static final int AD_LIBRARY_TYPE_CUSTOM = 2;

	/** 広告ライブラリタイプ: 独自 (複数). */
	public static final int AD_LIBRARY_TYPE_CUSTOM_MULTI = 3;

	/** 広告ライブラリタイプ: DVR. */
	public static final int AD_LIBRARY_TYPE_DVR = 4;

	/** 広告ライブラリタイプ: SSAI. */
	public static final int AD_LIBRARY_TYPE_SSAI = 5;

	/** 広告なし */
	public static final int AD_NO_USE = 0;

	/** AD_LIBRARY_TYPE. */
	public @interface AD_LIBRARY_TYPE {}

	/**
	 *  広告ライブラリタイプ: IMA SDK.
	 */
	public static final int AD_LIBRARY_TYPE_IMA_SDK = 1;

	/** バッファ最小時間(ms). */
	int minBufferMs;

	/** バッファ最大時間(ms). */
	int maxBufferMs;

	/** 再生開始のためのバッファ閾値(ms)(初期). */
	int bufferForPlaybackMs;

	/** 再生再開のためのバッファ閾値(ms)(リバッファリング時). */
	int bufferForPlaybackAfterRebufferMs;

	/** 最大ビットレート. */
	int maxBitrate;

	/**
	 * Both flags default to false and are stored independently. Nothing here stops both from being
	 * true at once.
	 */
	boolean forceHighestSupportedBitrate;
	boolean forceLowestBitrate;
	boolean allowNoTrack = false;

	/** VideoViewport設定. */
	boolean isViewportEnabled = true;
	/**
	 * These stay 0 until viewportSize is called, even though isViewportEnabled starts as true.
	 */
	int viewportWidth;
	int viewportHeight;

	/** 最小ビデオ幅. */
	int minVideoWidth;

	/** 最小ビデオ高さ. */
	int minVideoHeight;

	/** 最大ビデオ幅. */
	int maxVideoWidth;

	/** 最大ビデオ高さ. */
	int maxVideoHeight;

	/** 最小ビデオビットレート. */
	int minVideoBitrate;

	/** 最大音声ビットレート. */
	int maxAudioBitrate;

	/** 最大音声チャネル. */
	int maxAudioChannelCount;

	/** 許可音声コーデック. */
	List<String> allowAudioCodecs = new ArrayList<>();

	/** 再生速度. */
	float speed = 1.0f;

	/** キーのピッチ. */
	float pitch = 1.0f;

	/** リトライ回数. */
	int retryCount = defaultRetryCount;

	/** リトライ間隔(msec). */
	long retryIntervalMs = defaultRetryIntervalMs;

	/** 優先言語. */
	String preferredAudioLanguage;
	/**
	 * This is null until set, for example with "ja".
	 */
	String preferredTextLanguage;

	/** 初回トラックを低いものから選択するか. */
	boolean isSelectInitTrackLower;

	/**
	 * Any combination of these may be set. PlayerWrapper.setVideoView takes one View and a Surface
	 * and prefers a SurfaceView or TextureView over the Surface.
	 */
	SurfaceView surfaceView;
	TextureView textureView;
	Surface surface;

	/**
	 * This is null until subtitleView is called.
	 */
	STRSubtitleView subtitleView;

	/** 広告のライブラリタイプ. */
	int adLibraryType = AD_LIBRARY_TYPE_IMA_SDK;

	/**
	 * This is false by default.
	 */
	boolean isTunnelModeEnabled;

	/** バッファリングタイムアウト時間 */
	long bufferingTimeoutMillis = defaultBufferingTimeoutMillis;

	/**
	 * 広告ライブラリタイプを設定します. デフォルトは {@link #AD_LIBRARY_TYPE_IMA_SDK}.
	 *
	 * @param adLibraryType 広告ライブラリタイプ.
	 * <ul>
	 * <li>広告なし : {@link #AD_NO_USE}（0）</li>
	 * <li>IMA SDK : {@link #AD_LIBRARY_TYPE_IMA_SDK}（1）</li>
	 * <li>独自 (単一) : {@link #AD_LIBRARY_TYPE_CUSTOM} (2)</li>
	 * <li>独自 (複数) : {@link #AD_LIBRARY_TYPE_CUSTOM_MULTI} (3)</li>
	 * <li>独自 (DVR) : {@link #AD_LIBRARY_TYPE_DVR} (4)</li>
	 * <li>独自 (SSAI) : {@link #AD_LIBRARY_TYPE_SSAI} (5)</li>
	 * </ul>
	 * @return このインスタンスを返します.
	 */
	public PlayerParams adLibraryType(int adLibraryType) {
		// There is no validation. Values outside 0 to 5 are stored as given, and
		// AD_LIBRARY_TYPE_CUSTOM is deprecated in favour of the multi type.
		this.adLibraryType = adLibraryType;
		return this;
	}

	/**
	 * 許可音声コーデック.
	 * @param allowAudioCodecs 許可音声コーデック.
	 * @return このインスタンスを返します.
	 */
	public PlayerParams allowAudioCodecs(List<String> allowAudioCodecs) {
		// The list is stored by reference, so later changes by the caller are visible. Passing
		// null replaces the default empty list.
		this.allowAudioCodecs = allowAudioCodecs;
		return this;
	}

	/**
	 * 選択可能なトラックがない場合も再生を許可するかを設定します.
	 *
	 * @param allowNoTrack 許可する場合は true.
	 * @return このインスタンスを返します.
	 */
	public PlayerParams allowNoTrack(boolean allowNoTrack) {
		this.allowNoTrack = allowNoTrack;
		return this;
	}

	/**
	 * 再生再開のためのバッファ閾値 Ms(リバッファリング時).
	 * @param bufferForPlaybackAfterRebufferMs 再生再開のためのバッファ閾値 Ms
	 * @return このインスタンスを返します.
	 */
	public PlayerParams bufferForPlaybackAfterRebufferMs(int bufferForPlaybackAfterRebufferMs) {
		// There is no check against minBufferMs, maxBufferMs or bufferForPlaybackMs. Consistency
		// is up to the caller.
		this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
		return this;
	}

	/**
	 * 再生開始のためのバッファ閾値 Ms(初期).
	 * @param bufferForPlaybackMs 再生開始のためのバッファ閾値 Ms.
	 * @return このインスタンスを返します.
	 */
	public PlayerParams bufferForPlaybackMs(int bufferForPlaybackMs) {
		// This defaults to 0 when never set, like the other buffer fields.
		this.bufferForPlaybackMs = bufferForPlaybackMs;
		return this;
	}

	/** バッファリングタイムアウト時間 */
	public PlayerParams bufferingTimeoutMillis(long bufferingTimeoutMillis) {
		// This overrides the 30000 ms default that was copied from the static field at
		// construction.
		this.bufferingTimeoutMillis = bufferingTimeoutMillis;
		return this;
	}

	/**
	 * サポートされている最高ビットレートを選択するかどうか.
	 * @param forceHighestSupportedBitrate サポートされている最高ビットレート true/False.
	 * @return このインスタンスを返します.
	 */
	public PlayerParams forceHighestSupportedBitrate(boolean forceHighestSupportedBitrate) {
		this.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
		return this;
	}

	/**
	 * 最低のビットレートを選択するかどうか.
	 * @param forceLowestBitrate 最低のビットレートどうか true/False.
	 * @return このインスタンスを返します.
	 */
	public PlayerParams forceLowestBitrate(boolean forceLowestBitrate) {
		this.forceLowestBitrate = forceLowestBitrate;
		return this;
	}

	/**
	 * 初回のトラック選択で低いトラックを選択するかどうか.
	 *
	 * @param isSelectInitTrackLower trueで選択する.
	 * @return このインスタンスを返します.
	 */
	public PlayerParams isSelectInitTrackLower(boolean isSelectInitTrackLower) {
		this.isSelectInitTrackLower = isSelectInitTrackLower;
		return this;
	}

	/**
	 * トンネルモードを有効にするかを設定します.デフォルトは false.
	 *
	 * @param isTunnelModeEnabled トンネルモードを有効にする場合は true.
	 * @return このインスタンスを返します.
	 */
	public PlayerParams isTunnelModeEnabled(boolean isTunnelModeEnabled) {
		this.isTunnelModeEnabled = isTunnelModeEnabled;
		return this;
	}

	/**
	 *  最大音声ビットレート.
	 *
	 * @param maxAudioBitrate 最大音声ビットレート.
	 * @return このインスタンスを返します.
	 */
	public PlayerParams maxAudioBitrate(int maxAudioBitrate) {
		this.maxAudioBitrate = maxAudioBitrate;
		return this;
	}

	/**
	 * 最大音声チャネル.
	 *
	 * @param maxAudioChannelCount 最大音声チャネル.
	 * @return このインスタンスを返します.
	 */
	public PlayerParams maxAudioChannelCount(int maxAudioChannelCount) {
		this.maxAudioChannelCount = maxAudioChannelCount;
		return this;
	}

	/** 最大ビットレートを設定します. */
	public PlayerParams maxBitrate(int maxBitrate) {
		this.maxBitrate = maxBitrate;
		return this;
	}

	/**
	 * バッファ最大時間 ミリ秒.
	 *
	 * @param maxBufferMs バッファ最大時間 ミリ秒.
	 * @return このインスタンスを返します.
	 */
	public PlayerParams maxBufferMs(int maxBufferMs) {
		this.maxBufferMs = maxBufferMs;
		return this;
	}

	/**
	 * 映像の幅と高さの最大値を設定します.
	 *
	 * @param maxVideoWidth 映像の幅の最大値.
	 * @param maxVideoHeight 映像の高さの最大値.
	 * @return このインスタンスを返します.
	 */
	public PlayerParams maxVideoSize(int maxVideoWidth, int maxVideoHeight) {
		// Both values default to 0 until this is called, and no check compares them with
		// minVideoSize.
		this.maxVideoWidth = maxVideoWidth;
		this.maxVideoHeight = maxVideoHeight;
		return this;
	}

	/**
	 * バッファ最小時間 ミリ秒.
	 *
	 * @param minBufferMs バッファ最小時間 ミリ秒.
	 * @return このインスタンスを返します.
	 */
	public PlayerParams minBufferMs(int minBufferMs) {
		this.minBufferMs = minBufferMs;
		return this;
	}

	/**
	 * 最小ビデオビットレートを設定します.
	 *
	 * @param minVideoBitrate 最小ビデオビットレート.
	 * @return このインスタンスを返します.
	 */
	public PlayerParams minVideoBitrate(int minVideoBitrate) {
		this.minVideoBitrate = minVideoBitrate;
		return this;
	}

	/**
	 * 映像の幅と高さの最小値を設定します.
	 *
	 * @param minVideoWidth 映像の幅の最小値.
	 * @param minVideoHeight 映像の高さの最小値.
	 * @return このインスタンスを返します.
	 */
	public PlayerParams minVideoSize(int minVideoWidth, int minVideoHeight) {
		// No check ensures these stay at or below the maximum size.
		this.minVideoWidth = minVideoWidth;
		this.minVideoHeight = minVideoHeight;
		return this;
	}

	/**
	 * 再生時のキーのピッチを設定します.
	 *
	 * @param pitch キーのピッチ.（デフォルト： 1.0）
	 * @return このインスタンスを返します.
	 */
	public PlayerParams pitch(float pitch) {
		// 1.0 is the default. No range is enforced here.
		this.pitch = pitch;
		return this;
	}

	/**
	 * 優先言語(音声)を設定します (ex. "ja").
	 *
	 * @param preferredAudioLanguage 優先言語.
	 * @return このインスタンスを返します.
	 */
	public PlayerParams preferredAudioLanguage(String preferredAudioLanguage) {
		this.preferredAudioLanguage = preferredAudioLanguage;
		return this;
	}

	/**
	 * 優先言語(テキスト)を設定します (ex. "ja").
	 *
	 * @param preferredTextLanguage 優先言語.
	 * @return このインスタンスを返します.
	 */
	public PlayerParams preferredTextLanguage(String preferredTextLanguage) {
		this.preferredTextLanguage = preferredTextLanguage;
		return this;
	}

	/**
	 * リトライの回数と間隔を設定します.
	 *
	 * @param retryCount リトライ回数.
	 * @param retryIntervalMs リトライ間隔(msec).
	 * @return このインスタンスを返します.
	 */
	public PlayerParams retrySetting(int retryCount, long retryIntervalMs) {
		// The defaults, 10 retries at 3000 ms, are copied from the non-final static fields when an
		// instance is created. Changing those statics affects only later instances.
		this.retryCount      = retryCount;
		this.retryIntervalMs = retryIntervalMs;
		return this;
	}

	/**
	 * 再生スピードを設定します.
	 *
	 * @param speed スピード.（デフォルト： 1.0）
	 * @return このインスタンスを返します.
	 */
	public PlayerParams speed(float speed) {
		// 1.0 is the default. Zero or negative values are stored as given.
		this.speed = speed;
		return this;
	}

	/**
	 * 字幕の表示に使うビューを設定します.
	 *
	 * @param subtitleView サブタイトル ビュー.
	 * @return このインスタンスを返します.
	 */
	public PlayerParams subtitleView(STRSubtitleView subtitleView) {
		this.subtitleView = subtitleView;
		return this;
	}

	/** use Surface. */
	public PlayerParams surface(Surface surface) {
		this.surface = surface;
		return this;
	}

	/** use SurfaceView. */
	public PlayerParams surfaceView(SurfaceView surfaceView) {
		this.surfaceView = surfaceView;
		return this;
	}

	public PlayerParams textureView(TextureView textureView) {
		this.textureView = textureView;
		return this;
	}

	/**
	 * ビューポートのサイズと使うかどうかを設定します.
	 *
	 * @param width ビューポートの幅. (ex: 1280)
	 * @param height ビューポートの高さ. (ex: 720)
	 * @param isViewportEnabled 使うかの設定を true/false.
	 * @return このインスタンスを返します.
	 */
	public PlayerParams viewportSize(int width, int height, boolean isViewportEnabled) {
		// Width and height are not checked. Passing false disables the viewport but still
		// overwrites the stored size.
		this.viewportWidth = width;
		this.viewportHeight = height;
		this.isViewportEnabled = isViewportEnabled;
		return this;
	}
}
