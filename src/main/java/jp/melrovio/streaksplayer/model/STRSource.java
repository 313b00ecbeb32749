/*
 * Describes one playback candidate: its video URL, delivery method, optional DRM key systems, CDN,
 * ads, metrics and a playback-error flag. Each public constructor and the Builder end in the
 * private constructor. That constructor copies the key system list and makes the first entry not
 * marked failed the current key system. Errors fail over in two levels: setPlaybackErrorOccurs
 * first moves to the next usable key system, and flags the source itself only when none is left,
 * after which STRMedia.getCurrentSource passes it over. The DRM getters read only the current key
 * system, and refreshBuild returns a copy with every error flag cleared.
 */
package jp.melrovio.streaksplayer.model;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.enums.DrmType;

public class STRSource implements Serializable{

  private static final long serialVersionUID = 6660252772456141413L;

  /**
   * Source retention means lint checks the values where this is applied, but nothing is enforced
   * at run time. flag = true also lets lint accept bitwise combinations.
   */
  @IntDef(flag = true, value = {NOT_SET, FORCE_L1, FORCE_L3})
  @Retention(RetentionPolicy.SOURCE)
  public @interface SECURITY_LEVEL {}

  /**
   * Default level used by the deprecated constructors and the Builder when none is given.
   */
  public static final int NOT_SET = -1;
  public static final int FORCE_L1 = 1;
  public static final int FORCE_L3 = 3;

  /**
   * Failover list: index order decides which key system is tried next.
   */
  private final ArrayList<KeySystems> mKeySystems = new ArrayList<>();

  private String mId;
  private String mVideoUrl;
  private String mCdn;
  private String mPlaybackPolicy;
  private DeliveryMethod mDeliveryMethod;
  private int securityLevel;
  private STRMetrics mMetrics;
  private String ssaiTrackingType;
  private STRAdvertising advertising;
  private List<STRCSAIAd> csaiAds;
  private String epg;

  private boolean isPlaybackErrorOccurs = false;
  /**
   * Null when there are no key systems; otherwise the first entry that was not marked failed when
   * selection last ran.
   */
  private KeySystems currentKeySystem;

  /**
   * Channel, program and the media identifiers are final, so they change only through a new build.
   */
  private final String channel;
  private final String program;

  private final String mediaId;
  private final String mediaProjectId;
  private final String mediaRefId;

  private STRSource(String id,
                    String videoUrl,
                    String cdn,
                    String playbackPolicy,
                    DeliveryMethod deliveryMethod,
                    ArrayList<KeySystems> keySystems,
                    int securityLevel,
                    STRMetrics metrics,
                    String ssaiTrackingType,
                    STRAdvertising advertising,
                    List<STRCSAIAd> csaiAds,
                    String epg,
                    boolean isPlaybackErrorOccurs,
                    String channel,
                    String program,
                    String mediaId,
                    String mediaProjectId,
                    String mediaRefId) {
    mId = id;
    mVideoUrl = videoUrl;
    mCdn = cdn;
    mPlaybackPolicy = playbackPolicy;
    mDeliveryMethod = deliveryMethod;
    // A null or empty list leaves mKeySystems empty and currentKeySystem null, so isDrm is false
    // and the DRM getters return null. The list is copied, but its KeySystems objects stay shared
    // with the caller.
    if (keySystems != null && !keySystems.isEmpty()) {
      mKeySystems.addAll(keySystems);
      currentKeySystem = selectKeySystem(keySystems);
    }
    this.securityLevel = securityLevel;
    mMetrics = metrics;
    this.ssaiTrackingType = ssaiTrackingType;
    this.advertising = advertising;
    this.csaiAds = csaiAds;
    this.epg = epg;
    this.isPlaybackErrorOccurs = isPlaybackErrorOccurs;
    this.channel = channel;
    this.program = program;
    this.mediaId = mediaId;
    this.mediaProjectId = mediaProjectId;
    this.mediaRefId = mediaRefId;
  }

  @Deprecated
  public STRSource(@NonNull final String videoUrl,
                   @NonNull final String cdn,
                   @NonNull final DeliveryMethod deliveryMethod) {
    // Id, policy, ads, metrics, channel, program and the media identifiers stay null, and the
    // level is NOT_SET.
    this(null, videoUrl, cdn, null, deliveryMethod, null, NOT_SET, null, null, null, null, null, false, null, null, null, null, null);
  }

  @Deprecated
  public STRSource(@NonNull final String videoUrl,
                   @NonNull final String cdn,
                   @NonNull final DeliveryMethod deliveryMethod,
                   @NonNull final String licenseUrl,
                   @NonNull final DrmType drmType) {
    this(videoUrl, cdn, deliveryMethod, new KeySystems(licenseUrl, drmType));
  }

  @Deprecated
  public STRSource(@NonNull final String videoUrl,
                   @NonNull final String cdn,
                   @NonNull final DeliveryMethod deliveryMethod,
                   final ArrayList<KeySystems> keySystems) {
    this(null, videoUrl, cdn, null, deliveryMethod, keySystems, NOT_SET, null, null, null, null, null, false, null, null, null, null, null);
  }

  @Deprecated
  public STRSource(@NonNull final String videoUrl,
                   @NonNull final String cdn,
                   @NonNull final DeliveryMethod deliveryMethod,
                   @NonNull final KeySystems keySystems) {
    // Single-entry list built by an anonymous subclass; the private constructor copies only its
    // contents.
    this(videoUrl, cdn, deliveryMethod, new ArrayList<KeySystems>() {{
      add(keySystems);
    }});
  }

  @Deprecated
  public STRSource(@NonNull final String videoUrl,
                   @NonNull final DeliveryMethod deliveryMethod) {
    this(videoUrl, null, deliveryMethod);
  }

  @Deprecated
  public STRSource(@NonNull final String videoUrl,
                   @NonNull final DeliveryMethod deliveryMethod,
                   @NonNull final String licenseUrl,
                   @NonNull final DrmType drmType) {
    this(videoUrl, null, deliveryMethod, new KeySystems(licenseUrl, drmType));
  }

  @Deprecated
  public STRSource(@NonNull final String videoUrl,
                   @NonNull final DeliveryMethod deliveryMethod,
                   @NonNull final ArrayList<KeySystems> keySystems) {
    this(videoUrl, null, deliveryMethod, keySystems);
  }

  @Deprecated
  public STRSource(@NonNull final String videoUrl,
                   @NonNull final DeliveryMethod deliveryMethod,
                   @NonNull final KeySystems keySystems) {
    this(videoUrl, null, deliveryMethod, new ArrayList<KeySystems>() {{
      add(keySystems);
    }});
  }

  /**
   * Linear scan from index 0 that returns the first key system not marked failed. It returns null
   * for a null or empty list or when every entry has failed. Example: [A failed, B ok, C ok] gives
   * B.
   */
  private KeySystems selectKeySystem(final ArrayList<KeySystems> keySystems) {
    if (keySystems != null && !keySystems.isEmpty()) {
      for (int index = 0, size = keySystems.size(); index < size; index++) {
        KeySystems keySystem = keySystems.get(index);
        if (!keySystem.isPlaybackError()) {
          return keySystem;
        }
      }
    }
    return null;
  }

  /**
   * VideoURLにクエリパラメータを追加します
   * @param queryString クエリパラメータの付与したい値(e.g. a=1&b=2 or ?a=1&b=2)
   */
  public void appendQueryParameter(final String queryString) {
    if (queryString == null) return;

    String queryParameter = queryString;

    Uri uri = Uri.parse(mVideoUrl);
    Uri.Builder uriBuilder = uri.buildUpon();

    // Only one leading ? is stripped. Each &-separated piece without = is dropped, and each other
    // piece is split at its first =. So "?a=1&b&c=x=y" appends a with 1 and c with x=y, and b is
    // lost.
    if (queryString.startsWith("?")) {
      queryParameter = queryString.substring(1);
    }

    String[] parameters = queryParameter.split("&");
    for (String parameter : parameters) {
      if (parameter.contains("=")) {
        String[] keyAndValue = parameter.split("=", 2);
        // Uri.Builder encodes the key and value and appends after any query the URL already has,
        // so an existing parameter with the same key remains and the key appears twice.
        uriBuilder.appendQueryParameter(keyAndValue[0], keyAndValue[1]);
      }
    }
    // The URL changes in place; a source built earlier from this one keeps the old URL.
    mVideoUrl = uriBuilder.toString();
  }

  /**
   * Copies every field except currentKeySystem; the new source selects its own from the copied
   * list. That list holds the same KeySystems objects, so failure marks on them are shared.
   */
  public Builder buildUpon() {
    return new Builder(mVideoUrl, mDeliveryMethod)
            .id(mId)
            .cdn(mCdn)
            .playbackPolicy(mPlaybackPolicy)
            .keySystems(mKeySystems)
            .securityLevel(securityLevel)
            .metrics(mMetrics)
            .ssaiTrackingType(ssaiTrackingType)
            .advertising(advertising)
            .csaiAds(csaiAds)
            .epg(epg)
            .channel(channel)
            .program(program)
            .isPlaybackErrorOccurs(isPlaybackErrorOccurs)
            .mediaId(mediaId)
            .mediaProjectId(mediaProjectId)
            .mediaRefId(mediaRefId);
  }

  @Nullable
  public STRAdvertising getAdvertising() {
    return advertising;
  }

  @Nullable
  public String getCdn() {
    return mCdn;
  }

  @Nullable
  public String getChannel() {
    return channel;
  }

  @Nullable
  public List<STRCSAIAd> getCsaiAds() {
    return csaiAds;
  }

  @NonNull
  public DeliveryMethod getDeliveryMethod() {
    return mDeliveryMethod;
  }


  @Nullable
  public DrmType getDrmType() {
    // Null when there is no key system, and also once the current one is marked failed. That
    // happens after the last key system fails, because setPlaybackErrorOccurs then has nothing to
    // switch to.
    if (currentKeySystem != null && !currentKeySystem.isPlaybackError()) {
      return currentKeySystem.getDrmType();
    }
    return null;
  }

  @Nullable
  @Deprecated
  public List<STRCSAIAd> getDvrAds() {
    return csaiAds;
  }

  @Nullable
  public String getEpg() {
    return epg;
  }

  /**
   * The field is final and initialised, so this is never null; it is the live list, not a copy.
   */
  @Nullable
  public ArrayList<KeySystems> getKeySystem() {
    return mKeySystems;
  }

  @Nullable
  public HashMap<String, String> getLicenseRequestProperties() {
    // Follows the same rule as getDrmType.
    if (currentKeySystem != null && !currentKeySystem.isPlaybackError()) {
      return currentKeySystem.getLicenseRequestProperties();
    }
    return null;
  }

  @Nullable
  public String getLicenseUrl() {
    if (currentKeySystem != null && !currentKeySystem.isPlaybackError()) {
      return currentKeySystem.getLicenseUrl();
    }
    return null;
  }

  @Nullable
  public String getMediaId() {
    return mediaId;
  }

  @Nullable
  public String getMediaProjectId() {
    return mediaProjectId;
  }

  @Nullable
  public String getMediaRefId() {
    return mediaRefId;
  }

  @Nullable
  public STRMetrics getMetrics() {
    return mMetrics;
  }

  @Nullable
  public String getPlaybackPolicy() {
    return mPlaybackPolicy;
  }

  @Nullable
  public String getProgram() {
    return program;
  }

  public int getSecurityLevel() {
    return securityLevel;
  }

  @Nullable
  public String getSourceId() {
    return mId;
  }

  @Nullable
  public String getVideoUrl() {
    return mVideoUrl;
  }

  /**
   * DRMコンテンツであるかどうかを判定する
   * @return DRMコンテンツであればtrue
   */
  public boolean isDrm() {
    // True whenever any key system is configured, even if every one is marked failed.
    return !mKeySystems.isEmpty();
  }

  public boolean isEqualToSource(@NonNull final STRSource source) {
    // Null and empty URLs count as the same value. Sources match when both URLs are empty or the
    // two strings are equal, and their delivery methods are the same. Example: null against ""
    // with HLS on both sides is a match.
    if (!TextUtils.isEmpty(mVideoUrl) && !TextUtils.isEmpty(source.getVideoUrl())) {
      if (!mVideoUrl.equals(source.getVideoUrl())) {
        return false;
      }
    } else if (TextUtils.isEmpty(mVideoUrl) && !TextUtils.isEmpty(source.getVideoUrl())) {
      return false;
    } else if (!TextUtils.isEmpty(mVideoUrl) && TextUtils.isEmpty(source.getVideoUrl())) {
      return false;
    }

    if (mDeliveryMethod != source.getDeliveryMethod()) {
      return false;
    }
    return true;
  }

  public boolean isPlaybackErrorOccurs() {
    return isPlaybackErrorOccurs;
  }

  public boolean isSsaiTrackingEnabled() {
    // Case-sensitive exact match against "client" or "auto"; null or any other value gives false.
    return TextUtils.equals("client", ssaiTrackingType)
            || TextUtils.equals("auto", ssaiTrackingType);
  }

  /**
   * Each non-null key system is rebuilt with its failure mark cleared, so the original KeySystems
   * objects keep their marks. The new source selects its first key system again and starts with
   * its own flag false.
   */
  public STRSource refreshBuild() {
    final ArrayList<KeySystems> refreshKeySystems = new ArrayList<>();
    for (KeySystems keySystem : mKeySystems) {
      if (keySystem == null) continue;
      refreshKeySystems.add(keySystem.buildUpon().isPlaybackError(false).build());
    }

    return buildUpon()
            .keySystems(refreshKeySystems)
            .isPlaybackErrorOccurs(false)
            .build();
  }

  public void setAdvertising(STRAdvertising advertising) {
    this.advertising = advertising;
  }

  public void setCsaiAds(@NonNull List<STRCSAIAd> ads) {
    csaiAds = ads;
  }

  /**
   * Both setters write the same field, which getCsaiAds and getDvrAds both read.
   */
  public void setDvrAds(@NonNull List<STRCSAIAd> dvrAds) {
    csaiAds = dvrAds;
  }

  public void setEpg(String epg) {
    this.epg = epg;
  }

  public void setMetrics(STRMetrics metrics) {
    mMetrics = metrics;
  }

  /**
   * With true, the current key system is marked failed and the next usable one is selected. The
   * source's own flag is set only when no key system is left. Example with two key systems: the
   * first error switches to the second, and the second error sets isPlaybackErrorOccurs. With no
   * key systems at all, the value goes straight to the source flag. With false, the current key
   * system and the source flag are cleared.
   */
  public void setPlaybackErrorOccurs(boolean isPlaybackErrorOccurs) {
    if (currentKeySystem != null) {
      currentKeySystem.setIsPlaybackError(isPlaybackErrorOccurs);
    }
    // Selection runs after the mark is written, so a key system just marked failed is passed over.
    KeySystems keySystem = selectKeySystem(mKeySystems);
    if (keySystem != null) {
      currentKeySystem = keySystem;
      // While some key system is still usable, the source flag can be cleared but not set: true
      // keeps it as it was, and false clears it.
      this.isPlaybackErrorOccurs &= isPlaybackErrorOccurs;
    } else {
      this.isPlaybackErrorOccurs = isPlaybackErrorOccurs;
    }
  }

  public void setPlaybackPolicy(String playbackPolicy) {
    mPlaybackPolicy = playbackPolicy;
  }

  public void setSecurityLevel(int securityLevel) {
    this.securityLevel = securityLevel;
  }

  @Deprecated
  public void setSourceId(String id) {
    mId = id;
  }

  public void setSsaiTrackingType(String ssaiTrackingType) {
    this.ssaiTrackingType = ssaiTrackingType;
  }

  /**
   * Only videoUrl and deliveryMethod are required, through the constructor; every other value
   * defaults to null, empty, false or NOT_SET.
   */
  public static class Builder {

    @Nullable
    private String id = null;
    @NonNull
    private final String videoUrl;
    @Nullable
    private String cdn = null;
    @Nullable
    private String playbackPolicy = null;
    @NonNull
    private final DeliveryMethod deliveryMethod;
    @NonNull
    private final ArrayList<KeySystems> keySystems = new ArrayList<>();
    private int securityLevel = NOT_SET;
    @Nullable
    private STRMetrics metrics = null;
    @Nullable
    private String ssaiTrackingType;
    @Nullable
    private STRAdvertising advertising;
    @Nullable
    private List<STRCSAIAd> csaiAds;
    @Nullable
    private String epg;

    @Nullable
    private String channel;
    @Nullable
    private String program;

    private boolean isPlaybackErrorOccurs = false;

    private KeySystems currentKeySystem;

    @Nullable
    private String mediaId;
    @Nullable
    private String mediaProjectId;
    @Nullable
    private String mediaRefId;

    public Builder(@NonNull final String videoUrl,
                   @NonNull final DeliveryMethod deliveryMethod) {
      this.videoUrl = videoUrl;
      this.deliveryMethod = deliveryMethod;
    }

    public Builder advertising(final STRAdvertising advertising) {
      this.advertising = advertising;
      return this;
    }

    /**
     * The private constructor copies the key system list, so the builder can be changed or reused
     * after build.
     */
    public STRSource build() {
      return new STRSource(
              id,
              videoUrl,
              cdn,
              playbackPolicy,
              deliveryMethod,
              keySystems,
              securityLevel,
              metrics,
              ssaiTrackingType,
              advertising,
              csaiAds,
              epg,
              isPlaybackErrorOccurs,
              channel,
              program,
              mediaId,
              mediaProjectId,
              mediaRefId);
    }

    public Builder cdn(final String cdn) {
      this.cdn = cdn;
      return this;
    }

    public Builder channel(final String channel) {
      this.channel = channel;
      return this;
    }

    public Builder csaiAds(final List<STRCSAIAd> csaiAds) {
      this.csaiAds = csaiAds;
      return this;
    }

    @Deprecated
    public Builder dvrAds(final List<STRCSAIAd> dvrAds) {
      this.csaiAds = dvrAds;
      return this;
    }

    public Builder epg(final String epg) {
      this.epg = epg;
      return this;
    }

    public Builder id(final String id) {
      this.id = id;
      return this;
    }

    public Builder isPlaybackErrorOccurs(boolean isPlaybackErrorOccurs) {
      this.isPlaybackErrorOccurs = isPlaybackErrorOccurs;
      return this;
    }

    /**
     * Unlike the other keySystems overloads, this one appends to the list instead of replacing it.
     */
    @Deprecated
    public Builder keySystems(@NonNull final String licenseUrl,
                              @NonNull final DrmType drmType) {
      keySystems.add(new KeySystems(licenseUrl, drmType));
      return this;
    }

    /**
     * Replaces the list; null or empty clears it.
     */
    public Builder keySystems(final ArrayList<KeySystems> keySystems) {
      if (keySystems != null && !keySystems.isEmpty()) {
        this.keySystems.clear();
        this.keySystems.addAll(keySystems);
      } else {
        this.keySystems.clear();
      }
      return this;
    }

    /**
     * Replaces the list with this single entry.
     */
    public Builder keySystems(@NonNull final KeySystems keySystems) {
      this.keySystems.clear();
      this.keySystems.add(keySystems);
      return this;
    }

    public Builder mediaId(final String mediaId) {
      this.mediaId = mediaId;
      return this;
    }

    public Builder mediaProjectId(final String mediaProjectId) {
      this.mediaProjectId = mediaProjectId;
      return this;
    }

    public Builder mediaRefId(final String mediaRefId) {
      this.mediaRefId = mediaRefId;
      return this;
    }

    public Builder metrics(final STRMetrics metrics) {
      this.metrics = metrics;
      return this;
    }

    public Builder playbackPolicy(final String playbackPolicy) {
      this.playbackPolicy = playbackPolicy;
      return this;
    }

    public Builder program(final String program) {
      this.program = program;
      return this;
    }

    /**
     * Any int is stored as given.
     */
    public Builder securityLevel(final int securityLevel) {
      this.securityLevel = securityLevel;
      return this;
    }

    public Builder ssaiTrackingType(final String ssaiTrackingType) {
      this.ssaiTrackingType = ssaiTrackingType;
      return this;
    }
  }
}
