/*
 * Holds one playable item as an ordered list of STRSource candidates, with its identifiers and ad
 * fields, and chooses which candidate to play. A Builder, or buildUpon on an existing item,
 * collects the values. build passes the sources, ad fields and macro prefix to
 * STRMediaUtil.replaceAdSrc, and the private constructor copies the resulting list and map. During
 * playback, setError flags a failing source and getCurrentSource then returns the next usable one
 * in list order. refreshBuild yields a new item with every error flag cleared.
 */
package jp.melrovio.streaksplayer.model;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.enums.DrmType;
import jp.melrovio.streaksplayer.util.STRMediaUtil;
import jp.melrovio.streaksplayer.util.STRUtil;

public class STRMedia implements Serializable {

  private static final long serialVersionUID = 4671919814353760652L;
  public static final String TAG = STRMedia.class.getSimpleName();

  private final String id;
  /**
   * Insertion-ordered, so getQueryString writes the pairs in the order they were added.
   */
  private final Map<String, String> ad_fields = new LinkedHashMap<>();
  private final String adMacroPrefix;
  private final String ref_id;
  private final String project_id;
  private final String type;

  /**
   * Order is priority: getCurrentSource walks this list from the front.
   */
  private final ArrayList<STRSource> mSources = new ArrayList<>();
  private boolean mIsOfflinePlay = false;

  private STRMedia(String id,
                   String ref_id,
                   String project_id,
                   String type,
                   @NonNull Map<String, String> ad_fields,
                   String adMacroPrefix,
                   ArrayList<STRSource> sources,
                   boolean isOfflinePlay) {
    this.id = id;
    this.ref_id = ref_id;
    this.project_id = project_id;
    this.type = type;

    // The map and list are copied into this object's own collections, so later changes to the
    // caller's collections do not reach it; the STRSource objects themselves are not copied.
    this.ad_fields.putAll(ad_fields);
    this.adMacroPrefix = adMacroPrefix;

    mSources.addAll(sources);
    mIsOfflinePlay = isOfflinePlay;
  }

  @Deprecated
  public STRMedia(@NonNull String videoUrl, @NonNull DeliveryMethod deliveryMethod) {
    this(null, null, null, null,
            Collections.<String, String>emptyMap(), null,
            new ArrayList<STRSource>(){{
              add(new STRSource(videoUrl, deliveryMethod));
            }}, false);
  }

  @Deprecated
  public STRMedia(@NonNull String id,
                  @NonNull String projectId,
                  @NonNull ArrayList<STRSource> sources,
                  Map<String, String> adFields,
                  String adMacroPrefix) {
    // A null map is swapped for an empty one because the private constructor calls putAll on it,
    // which throws on null.
    this(id, null, projectId, null,
            (adFields == null) ? Collections.<String, String>emptyMap() : adFields, adMacroPrefix,
            sources, false);
  }

  @Deprecated
  public STRMedia(@NonNull final String url,
                  @NonNull final DeliveryMethod deliveryMethod,
                  @NonNull final String licenseUrl,
                  @NonNull final DrmType drmType) {
    this(null, null, null, null,
            Collections.<String, String>emptyMap(), null,
            new ArrayList<STRSource>(){{
              add(new STRSource(url, deliveryMethod, licenseUrl, drmType));
            }}, false);
  }

  @Deprecated
  public STRMedia(@NonNull ArrayList<STRSource> sources) {
    this(null, null, null, null,
            Collections.<String, String>emptyMap(), null,
            sources, false);
  }

  @Deprecated
  public STRMedia(@NonNull final STRSource source) {
    this(null, null, null, null,
            Collections.<String, String>emptyMap(), null,
            new ArrayList<STRSource>(){{add(source);}}, false);
  }

  /**
   * Builder.sources copies the list but not its elements, so unless replaceAdSrc returns other
   * objects, the new item holds the same STRSource instances and an error flag set through one
   * item is seen by both.
   */
  public Builder buildUpon() {
    return new Builder()
            .id(id)
            .refId(ref_id)
            .projectId(project_id)
            .type(type)
            .adFields(ad_fields)
            .adMacroPrefix(adMacroPrefix)
            .sources(mSources)
            .isOfflinePlay(mIsOfflinePlay);
  }

  /**
   * Live map: editing it does not rerun replaceAdSrc, unlike putAdFields.
   */
  public Map<String, String> getAdFields() {
    return ad_fields;
  }

  /**
   * MD5 of the current source's video URL, so the same URL always yields the same asset id. The id
   * changes if appendQueryParameter alters the URL. Null when there is no current source.
   */
  public String getAssetId() {
    final STRSource source = getCurrentSource();
    return source == null ? null : STRUtil.makeMD5Hash(source.getVideoUrl());
  }

  /**
   * Returns the first non-null source that has no error flag and is HLS, MPEG-DASH, MP4 or Smooth
   * Streaming. Example: with [HLS failed, DASH ok], the DASH source is returned. The result is
   * null once every such source has failed.
   */
  public STRSource getCurrentSource() {
    for (STRSource source : mSources) {
      if (source == null || source.isPlaybackErrorOccurs()) continue;

      final DeliveryMethod deliveryMethod = source.getDeliveryMethod();
      if (deliveryMethod == DeliveryMethod.HLS ||
          deliveryMethod == DeliveryMethod.MPEG_DASH ||
          deliveryMethod == DeliveryMethod.MP4 ||
          deliveryMethod == DeliveryMethod.SMOOTH_STREAMING) {
        return source;
      }

    }
    return null;
  }

  /**
   * Collects sources whose own flag is set; a source whose current key system failed while another
   * is still usable is left out, because its flag stays unset until the last key system fails.
   */
  public List<STRSource> getFailedSources() {
    List<STRSource> failedSources = new ArrayList<>();
    for (STRSource source : mSources) {
      if (source.isPlaybackErrorOccurs()) {
        failedSources.add(source);
      }
    }
    return failedSources;
  }

  public String getId() {
    return id;
  }

  public String getProjectId() {
    return project_id;
  }

  /**
   * Joins fields as key=value pairs separated by &, written without URL encoding. Example: {a=1,
   * b=2} gives "a=1&b=2". The result is null when there are no fields.
   */
  public String getQueryString() {
    if (ad_fields.isEmpty()) return null;

    StringBuilder stringBuilder = new StringBuilder();
    Iterator<String> adFieldsKeyIterator = ad_fields.keySet().iterator();

    while (adFieldsKeyIterator.hasNext()) {
      if (stringBuilder.length() > 0) {
        stringBuilder.append("&");
      }

      final String key = adFieldsKeyIterator.next();
      stringBuilder.append(String.format("%s=%s", key, ad_fields.get(key)));
    }
    return stringBuilder.toString();
  }

  public String getRefId() {
    return ref_id;
  }

  public STRSource getSource(DeliveryMethod deliveryMethod) {
    for (STRSource source : mSources) {
      if (deliveryMethod == source.getDeliveryMethod()) {
        return source;
      }
    }
    return null;
  }

  public ArrayList<STRSource> getSources() {
    return mSources;
  }

  public String getType() {
    return type;
  }

  /**
   * mSources is final and never null, so the result comes from ArrayList.equals: the same size and
   * pairwise equals in order. STRSource does not override equals, so this means the very same
   * source objects.
   */
  public boolean isEquolToMedia(@NonNull final STRMedia media) {
    if (mSources == null && media.getSources() != null) {
      return false;
    } else if (mSources != null && media.getSources() == null) {
      return false;
    } else if (mSources != null && media.getSources() != null) {
      return mSources.equals(media.getSources());
    } else {
      return true;
    }
  }

  public boolean isOfflinePlay() {
    return mIsOfflinePlay;
  }

  /**
   * replaceAdSrc is rerun over the current sources, and its result replaces them only when it is
   * non-null and non-empty.
   */
  @Deprecated
  public void putAdFields(@NonNull final String fieldName, final String value) {
    ad_fields.put(fieldName, value);

    final ArrayList<STRSource> replaceSources = STRMediaUtil.replaceAdSrc(mSources, ad_fields, adMacroPrefix);
    if (replaceSources != null && !replaceSources.isEmpty()) {
      mSources.clear();
      mSources.addAll(replaceSources);
    }
  }

  /**
   * Null sources are dropped and each other source is rebuilt with its own error flag and its key
   * systems' flags cleared; the new item goes through Builder.build, so replaceAdSrc runs again.
   */
  public STRMedia refreshBuild() {
    final ArrayList<STRSource> refreshSources = new ArrayList<>();
    for (STRSource source : mSources) {
      if (source == null) continue;

      refreshSources.add(source.refreshBuild());
    }

    return buildUpon().sources(refreshSources).build();
  }

  /**
   * contains uses equals, which STRSource does not override, so only an instance held in this list
   * is flagged. setPlaybackErrorOccurs may move the source to its next key system instead of
   * failing the whole source.
   */
  public void setError(STRSource source) {
    if (mSources.contains(source)) {
      source.setPlaybackErrorOccurs(true);
    }
  }

  public void setIsOfflinePlay(boolean value) {
    mIsOfflinePlay = value;
  }

  @Deprecated
  public void setSources(@NonNull final ArrayList<STRSource> sources) {
    mSources.clear();
    mSources.addAll(sources);
  }

  public static class Builder {

    String id;
    String ref_id;
    String project_id;
    String type;

    final ArrayList<STRSource> sources = new ArrayList<>();
    final Map<String, String> ad_fields = new LinkedHashMap<>();
    String adMacroPrefix;

    boolean isOfflinePlay = false;

    /**
     * Replaces the fields instead of merging them; null leaves the map empty.
     */
    public Builder adFields(Map<String, String> adFields) {
      ad_fields.clear();
      if (adFields != null) {
        ad_fields.putAll(adFields);
      }
      return this;
    }

    public Builder adMacroPrefix(String adMacroPrefix) {
      this.adMacroPrefix = adMacroPrefix;
      return this;
    }

    /**
     * If replaceAdSrc returns null or an empty list, the builder's own sources are used unchanged.
     * The constructor copies the list and the map, so the builder can be reused.
     */
    public STRMedia build() {
      ArrayList<STRSource> replaceSources = STRMediaUtil.replaceAdSrc(sources, ad_fields, adMacroPrefix);

      return new STRMedia(id, ref_id, project_id, type,
              ad_fields, this.adMacroPrefix,
              (replaceSources == null || replaceSources.isEmpty()) ? sources : replaceSources,
              isOfflinePlay);
    }

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder isOfflinePlay(boolean isOfflinePlay) {
      this.isOfflinePlay = isOfflinePlay;
      return this;
    }

    public Builder projectId(String project_id) {
      this.project_id = project_id;
      return this;
    }

    public Builder refId(String ref_id) {
      this.ref_id = ref_id;
      return this;
    }

    /**
     * Replaces the list with a shallow copy; null empties it.
     */
    public Builder sources(ArrayList<STRSource> sources) {
      this.sources.clear();
      if (sources != null) {
        this.sources.addAll(sources);
      }
      return this;
    }

    public Builder type(String type) {
      this.type = type;
      return this;
    }
  }
}
