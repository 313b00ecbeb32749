/*
 * Holds the settings for ad playback: timeouts, prefetch timing, reuse mode, SSAI and CSAI inputs,
 * companion ad slot and UI options. Callers fill it with chained setters, each of which stores one
 * value and returns the same instance, so the calls can be joined in one expression. Fields start
 * from the constants declared below and are package-private, so classes in the same package can
 * read them directly. getCompanionAdSlots turns the stored container and size into IMA companion
 * slots, and toString prints a subset of the fields for logging.
 */
package jp.melrovio.streaksplayer.player;

import android.view.ViewGroup;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.annotation.Px;

import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.UiElement;
import com.google.android.exoplayer2.source.ads.b;
import com.google.android.exoplayer2.util.s;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import jp.melrovio.streaksplayer.model.STRCSAIAd;

public class AdParams {
    public static final String TAG = "AdParams";
    /** デバッグ出力するか */
    public static final boolean DEBUG = false;

    /**
     * Adを再利用しない.
     */
    public static final int REUSE_NEVER = 0;
    /**
     * 開始位置への巻き戻し時に一度だけ再利用する.
     */
    public static final int REUSE_ONCE_IF_REWIND_START_POS = 1;
    /**
     * Adを毎回再利用する.
     */
    public static final int REUSE_EVERY_TIME = 2;

    /** Adの再利用について */
    @IntDef({REUSE_NEVER, REUSE_ONCE_IF_REWIND_START_POS, REUSE_EVERY_TIME})
    @Retention(RetentionPolicy.SOURCE)
    public @interface REUSE_MODE {
    }

    /** SSAIのデフォルトのアド再生開始のポジションオフセット[mSec] */
    public static final long DEFAULT_SSAI_START_POSITION_OFFSET = 15000L;
    /** Companion Ad のデフォルト幅 */
    public static final int DEFAULT_COMPANION_AD_WIDTH = 300;
    /** Companion Ad のデフォルト高さ */
    public static final int DEFAULT_COMPANION_AD_HEIGHT = 250;
    /** VASTリクエストのデフォルトタイムアウト[mSec] */
    public static final int DEFAULT_VAST_LOAD_TIMEOUT_MILLIS = 5000;
    /** Preloadのデフォルトタイムアウト[mSec] */
    public static final int DEFAULT_PRELOAD_TIMEOUT_MILLIS = 10000;
    /** メディア取得のデフォルトタイムアウト[mSec] */
    public static final int DEFAULT_MEDIA_LOAD_TIMEOUT_MILLIS = 8000;

    /** プリフェッチの閾値[sec] */
    public static final float THRESHOLD_PREFETCH_SECONDS = 4f;

    /** アドタグ */
    String adUri;

    /** VASTリクエストのタイムアウト[mSec] */
    int vastLoadTimeoutMillis = DEFAULT_VAST_LOAD_TIMEOUT_MILLIS;
    /** Preloadのタイムアウト[mSec] */
    int preloadTimeoutMillis = DEFAULT_PRELOAD_TIMEOUT_MILLIS;
    /** アドのメディア取得のタイムアウト[mSec] */
    int mediaLoadTimeoutMillis = DEFAULT_MEDIA_LOAD_TIMEOUT_MILLIS;

    /** プレロールアドのタイムアウト[mSec] */
    int prerollTimeoutMillis = 5000;
    /** ポストロールアドのタイムアウト[mSec] */
    int postrollTimeoutMillis = 5000;

    /** プリフェッチ開始のアドまでの残り時間[mSec] */
    long prefetchMillis = (long) (THRESHOLD_PREFETCH_SECONDS * 1000);

    /**
     * Set only through isExecLoadCsai, and null until that is called.
     */
    @Nullable
    s<Long> execLoadCsai;
    /** 広告UIのレイアウトを収めたオブジェクト */
    @Nullable
    b.a adLayout;
    /** 開始ポジションより前のアドを再生するかどうか */
    boolean playAdBeforeStartPosition = true;

    /** Companion Ad のサイズ(幅) */
    int companionAdWidth;
    /** Companion Ad のサイズ(高さ) */
    int companionAdHeight;
    /** Companion Ad の表示Container */
    ViewGroup companionContainer;

    /** Skipボタンが利用可能になったときにフォーカスを当てるかどうか */
    boolean focusSkipButtonWhenAvailable = true;

    /**
     * Skipボタンが利用可能になったときにフォーカスを当てるかどうか.
     */
    public AdParams focusSkipButtonWhenAvailable(boolean focus) {
        // Overwrites the default of true; the last call wins.
        focusSkipButtonWhenAvailable = focus;
        return this;
    }

    /**
     * Adの再利用モード.
     * {@link #REUSE_NEVER}, {@link #REUSE_ONCE_IF_REWIND_START_POS}, {@link #REUSE_EVERY_TIME} のいずれか.
     */
    @REUSE_MODE
    int reuseMode = AdParams.REUSE_NEVER;
    /**
     * プリロールをスキップするか.
     */
    boolean skipPreRoll = false;
    /**
     * ポストロールアド再生後にリセットするか
     */
    boolean resetAfterPostroll = false;

    /** SSAIアドのベースURL */
    @Nullable
    String ssaiAdBaseUrl;
    /** ライブエッジのキューを無視するか */
    boolean ignoreLiveEdgeCue = false;
    /** SSAIアドの再生開始ポジションのオフセット[ms] */
    long ssaiStartPositionOffsetMs = DEFAULT_SSAI_START_POSITION_OFFSET;
    /**
     * Written by both csaiAds and the deprecated dvrAds, so whichever of the two is called last
     * decides the list; null is allowed.
     */
    @Nullable
    List<STRCSAIAd> csaiAds;
    /**
     * Stays null until adUiElements is called, and that setter also accepts null, so readers must
     * handle null as well as an empty set.
     */
    Set<UiElement> adUiElements = null;
    /**
     * 言語.
     */
    String language = null;

    /**
     * Adイベントのコールバックが必要かどうか.
     */
    boolean needAdEventCallback = true;

    /**
     * Adのビデオの最大ビットレート[kbps]. -1 は指定なし.
     */
    int maxBitrateKbps = -1;

    /*
     * Builder begin -------
     */

    public AdParams adLayout(@Nullable b.a adLayout) {
        this.adLayout = adLayout;
        return this;
    }

    /**
     * Stores the caller's set reference itself, not a copy.
     */
    public AdParams adUiElements(@Nullable Set<UiElement> adUiElements) {
        this.adUiElements = adUiElements;
        return this;
    }

    /**
     * Null is accepted and simply stored, replacing any earlier tag.
     */
    public AdParams adUri(@Nullable String adUri) {
        this.adUri = adUri;
        return this;
    }

    /**
     * Width and height are stored as given in pixels with no range check. They take effect only
     * when a container is set, because getCompanionAdSlots ignores the size if the container is
     * null.
     */
    public AdParams companionAdSlot(ViewGroup container, @Px int width, @Px int height) {
        this.companionContainer = container;
        this.companionAdWidth = width;
        this.companionAdHeight = height;
        return this;
    }

    /**
     * Always overwrites any size set earlier with 300 by 250, so call the three-argument form
     * after this one if a custom size is wanted.
     */
    public AdParams companionAdSlot(ViewGroup container) {
        this.companionContainer = container;
        this.companionAdWidth = DEFAULT_COMPANION_AD_WIDTH;
        this.companionAdHeight = DEFAULT_COMPANION_AD_HEIGHT;
        return this;
    }

    public AdParams csaiAds(@Nullable List<STRCSAIAd> csaiAds) {
        this.csaiAds = csaiAds;
        return this;
    }

    /**
     * @deprecated {@link #csaiAds(List)} を使用すること
     */
    @Deprecated
    public AdParams dvrAds(List<STRCSAIAd> dvrAds) {
        // Writes the same field as csaiAds, so the two calls replace each other.
        this.csaiAds = dvrAds;
        return this;
    }

    /**
     * Companion Ad のスロットを返す. Containerが未設定の場合は空のリスト.
     *
     * @return List of CompanionAdSlot
     */
    public List<CompanionAdSlot> getCompanionAdSlots() {

        // Until a companionAdSlot overload sets a container, the width and height stay at 0, but
        // they are never used because this early return comes first. Collections.emptyList is
        // immutable, unlike the ArrayList returned below.
        if (companionContainer == null) {
            return Collections.emptyList();
        }

        // A new slot is created on every call, so two calls give two distinct slot objects for the
        // same container.
        CompanionAdSlot companionAdSlot = ImaSdkFactory.getInstance().createCompanionAdSlot();
        companionAdSlot.setContainer(companionContainer);
        companionAdSlot.setSize(companionAdWidth, companionAdHeight);
        // The returned list is mutable and always holds exactly one slot.
        List<CompanionAdSlot> list = new ArrayList<>();
        list.add(companionAdSlot);
        return list;
    }

    public AdParams ignoreLiveEdgeCue(boolean ignoreLiveEdgeCue) {
        this.ignoreLiveEdgeCue = ignoreLiveEdgeCue;
        return this;
    }

    /**
     * The setter name differs from the field it writes, execLoadCsai.
     */
    public AdParams isExecLoadCsai(@Nullable s<Long> execLoadCsai) {
        this.execLoadCsai = execLoadCsai;
        return this;
    }

    public AdParams language(@Nullable String language) {
        this.language = language;
        return this;
    }

    /**
     * -1 means no limit, per the field comment; other negative values are stored without a check.
     */
    public AdParams maxBitrateKbps(int maxBitrateKbps) {
        this.maxBitrateKbps = maxBitrateKbps;
        return this;
    }

    /**
     * No range check; zero or negative values are stored as given.
     */
    public AdParams mediaLoadTimeoutMillis(int mediaLoadTimeoutMillis) {
        this.mediaLoadTimeoutMillis = mediaLoadTimeoutMillis;
        return this;
    }


    /**
     * Overwrites the default of true.
     */
    public AdParams needAdEventCallback(boolean needAdEventCallback) {
        this.needAdEventCallback = needAdEventCallback;
        return this;
    }

    public AdParams playAdBeforeStartPosition(boolean playAdBeforeStartPosition) {
        this.playAdBeforeStartPosition = playAdBeforeStartPosition;
        return this;
    }

    public AdParams postrollTimeoutMillis(int postrollTimeoutMillis) {
        this.postrollTimeoutMillis = postrollTimeoutMillis;
        return this;
    }

    /**
     * The default is 4 times 1000 = 4000 ms, taken from THRESHOLD_PREFETCH_SECONDS. This setter
     * takes milliseconds, not seconds, and leaves that constant unchanged.
     */
    public AdParams prefetchMillis(long prefetchMillis) {
        this.prefetchMillis = prefetchMillis;
        return this;
    }

    public AdParams preloadTimeoutMillis(int preloadTimeoutMillis) {
        this.preloadTimeoutMillis = preloadTimeoutMillis;
        return this;
    }

    public AdParams prerollTimeoutMillis(int prerollTimeoutMillis) {
        this.prerollTimeoutMillis = prerollTimeoutMillis;
        return this;
    }

    public AdParams resetAfterPostroll(boolean resetAfterPostroll) {
        this.resetAfterPostroll = resetAfterPostroll;
        return this;
    }

    public AdParams reuseMode(@REUSE_MODE int reuseMode) {
        this.reuseMode = reuseMode;
        return this;
    }

    public AdParams skipPreRoll(boolean skipPreRoll) {
        this.skipPreRoll = skipPreRoll;
        return this;
    }

    /**
     * Null is accepted and clears any earlier base URL.
     */
    public AdParams ssaiAdBaseUrl(@Nullable String ssaiAdBaseUrl) {
        this.ssaiAdBaseUrl = ssaiAdBaseUrl;
        return this;
    }

    /**
     * Replaces the 15000 ms default; negative offsets are stored without a check.
     */
    public AdParams ssaiStartPositionOffsetMs(long ssaiStartPositionOffsetMs) {
        this.ssaiStartPositionOffsetMs = ssaiStartPositionOffsetMs;
        return this;
    }

    @Override
    public String toString() {
        // preloadTimeoutMillis is printed under the label adChangeTimeoutMillis, so search logs by
        // that label. execLoadCsai, the companion fields, ssaiAdBaseUrl,
        // ssaiStartPositionOffsetMs, csaiAds and needAdEventCallback are not printed.
        return "AdParams{" +
                "adUri='" + adUri + '\'' +
                ", vastLoadTimeoutMillis=" + vastLoadTimeoutMillis +
                ", adChangeTimeoutMillis=" + preloadTimeoutMillis +
                ", mediaLoadTimeoutMillis=" + mediaLoadTimeoutMillis +
                ", prerollTimeoutMillis=" + prerollTimeoutMillis +
                ", postrollTimeoutMillis=" + postrollTimeoutMillis +
                ", prefetchMillis=" + prefetchMillis +
                ", adLayout=" + adLayout +
                ", playAdBeforeStartPosition=" + playAdBeforeStartPosition +
                ", focusSkipButtonWhenAvailable=" + focusSkipButtonWhenAvailable +
                ", maxBitrateKbps=" + maxBitrateKbps +
                ", reuseMode=" + reuseMode +
                ", skipPreRoll=" + skipPreRoll +
                ", resetAfterPostroll=" + resetAfterPostroll +
                ", ignoreLiveEdgeCue=" + ignoreLiveEdgeCue +
                ", adUiElements=" + adUiElements +
                ", language='" + language + '\'' +
                '}';
    }

    /**
     * Replaces the 5000 ms default with the given value and does not check its range.
     */
    public AdParams vastLoadTimeoutMillis(int vastLoadTimeoutMillis) {
        this.vastLoadTimeoutMillis = vastLoadTimeoutMillis;
        return this;
    }
}
