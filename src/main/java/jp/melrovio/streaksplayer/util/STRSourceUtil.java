/*
 * Expands JSON media data into a list of playable sources and orders them by DRM type. parse reads
 * the shared top-level fields once (metrics, advertising, ads, epg, channel, program and the ids)
 * and attaches them to every source. It builds one STRSource per valid key system of each entry in
 * "sources", or one plain source when an entry has no key systems. convertSTRSources then gives
 * each source a single key system and, depending on the platform's DRM support, moves or drops
 * sources by DRM type. sortSTRSources and removeSTRSources do the same split with a fixed DRM
 * type. Each result is a new list of rebuilt sources, and the input list itself is left unchanged.
 */
package jp.melrovio.streaksplayer.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.enums.DrmType;
import jp.melrovio.streaksplayer.model.KeySystems;
import jp.melrovio.streaksplayer.model.STRAdvertising;
import jp.melrovio.streaksplayer.model.STRCSAIAd;
import jp.melrovio.streaksplayer.model.STRMetrics;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.platform.STRPlatform;

public final class STRSourceUtil {

    private static final String TAG = "STRSourceUtil";

    /**
     * Only static members; the private constructor blocks instances.
     */
    private STRSourceUtil() {

    }

    @Nonnull
    public static ArrayList<STRSource> convertSTRSources(@Nonnull List<STRSource> sources, @Nonnull STRPlatform platform) {
        ArrayList<STRSource> ret = new ArrayList<>();

        // 複数のkeySystemをもつSTRSourceは分割してリストに追加
        for (STRSource source : sources) {
            ArrayList<KeySystems> keySystems = source.getKeySystem();
            if (keySystems == null || keySystems.isEmpty()) {
                ret.add(source.buildUpon().build());
            } else {
                for (KeySystems keySystem : keySystems) {
                    ArrayList<KeySystems> newKeySystems = new ArrayList<>();
                    newKeySystems.add(keySystem);
                    ret.add(source.buildUpon().keySystems(newKeySystems).build());
                }
            }
        }

        // With PlayReady support, whichever of the two types is not recommended moves to the back.
        // A recommended Widevine pushes PlayReady sources last, and any other recommendation
        // pushes Widevine sources last. Without PlayReady support, PlayReady sources are dropped
        // entirely.
        if (platform.isSupportedDrm(DrmType.PLAY_READY)) {
            if (platform.getRecommendedDrm().equals(DrmType.WIDE_VINE)) {
                sort(ret, DrmType.PLAY_READY);
            } else {
                sort(ret, DrmType.WIDE_VINE);
            }
        } else {
            remove(ret, DrmType.PLAY_READY);
        }

        return ret;
    }

    @Nonnull
    public static ArrayList<STRSource> sortSTRSources(@Nonnull List<STRSource> sources, @Nonnull DrmType drmType) {
        return convertSTRSources(sources, drmType, true);
    }

    @Nonnull
    public static ArrayList<STRSource> removeSTRSources(@Nonnull List<STRSource> sources, @Nonnull DrmType drmType) {
        return convertSTRSources(sources, drmType, false);
    }


    @Nonnull
    private static ArrayList<STRSource> convertSTRSources(@Nonnull List<STRSource> sources, @Nonnull DrmType drmType, boolean sort) {
        ArrayList<STRSource> ret = new ArrayList<>();

        // 複数のkeySystemをもつSTRSourceは分割してリストに追加
        for (STRSource source : sources) {
            ArrayList<KeySystems> keySystems = source.getKeySystem();
            if (keySystems == null || keySystems.isEmpty()) {
                ret.add(source.buildUpon().build());
            } else {
                for (KeySystems keySystem : keySystems) {
                    ArrayList<KeySystems> newKeySystems = new ArrayList<>();
                    newKeySystems.add(keySystem);
                    ret.add(source.buildUpon().keySystems(newKeySystems).build());
                }
            }
        }

        if (sort) {
            sort(ret, drmType);
        } else {
            remove(ret, drmType);
        }

        return ret;
    }


    /**
     * Moves matching sources to the back while keeping order: matching sources keep their relative
     * order, and so do the rest. Example with PLAY_READY: [W1, P1, W2, P2] becomes [W1, W2, P1,
     * P2].
     */
    private static void sort(@Nonnull ArrayList<STRSource> sources, @Nonnull DrmType drmType) {
        List<STRSource> matching = new ArrayList<>();
        for (STRSource source : sources) {
            if (source.getDrmType() == drmType) {
                matching.add(source);
            }
        }
        sources.removeAll(matching);
        sources.addAll(matching);
    }

    /**
     * Iterator.remove deletes in place while keeping the iteration valid. Removing through the
     * list inside a for-each would throw ConcurrentModificationException.
     */
    private static void remove(@Nonnull ArrayList<STRSource> sources, @Nonnull DrmType drmType) {
        Iterator<STRSource> i = sources.iterator();
        while (i.hasNext()) {
            STRSource source = i.next();
            if (source.getDrmType() == drmType) {
                i.remove();
            }
        }
    }

    @Nonnull
    private static String toString(@Nonnull List<STRSource> sources) {
        StringBuilder sb = new StringBuilder();
        sb.append("STRSources[");
        for (int i = 0; i < sources.size(); i++) {
            STRSource s = sources.get(i);
            StringBuilder ks = new StringBuilder();
            ks.append("KeySystems[");
            for (int k = 0; k < s.getKeySystem().size(); k++) {
                KeySystems keySystem = s.getKeySystem().get(k);
                if (keySystem == null) continue;
                ks.append("KeySystem{")
                    .append("drmType=").append(keySystem.getDrmType() == null ? "INVALID" : keySystem.getDrmType().getDrmTypeName())
                    .append("}");
                if (k < s.getKeySystem().size() - 1) {
                    ks.append(", ");
                }
            }
            ks.append("]");
            String url = s.getVideoUrl();
            final int len = url.length();
            // Index where the last 20 characters begin; a shorter URL is shown from its beginning.
            // Example: a 50-character URL gives start 30.
            final int start = len > 20 ? len-20 : 0;
            sb.append("STRSource{")
                    .append("videoUrl=").append(url.substring(start, len - 1)).append("〜")
                    .append(", deliveryMethod=").append(s.getDeliveryMethod())
                    .append(", keySystems=").append(ks.toString())
                    .append("}");
            if (i < sources.size() - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");

        return sb.toString();
    }

    @Nullable
    private static DeliveryMethod getDeliveryMethod(String name) {
        DeliveryMethod ret = null;
        for (DeliveryMethod deliveryMethod : DeliveryMethod.values()) {
            if (name != null && name.equals(deliveryMethod.getDeliveryMethodName())) {
                ret = deliveryMethod;
                break;
            }
        }
        return ret;
    }

    @Nullable
    private static String getAsString(@Nonnull JsonObject json, @Nonnull String name) {
        String ret = null;
        JsonElement element = json.get(name);
        if (element != null && element.isJsonPrimitive()) {
            ret = element.getAsString();
        }
        return ret;
    }

    /**
     * True when every key system has both a DRM type and a license URL; an empty list also gives
     * true.
     */
    private static boolean isValidKeySystems(@Nonnull ArrayList<KeySystems> keySystems) {
        for (KeySystems keySystem : keySystems) {
            if (keySystem.getDrmType() == null || keySystem.getLicenseUrl() == null) {
                return false;
            }
        }
        return true;
    }

    @Deprecated
    @Nonnull
    public static ArrayList<STRSource> parse(@Nonnull JsonObject jsonObject) {
        return parse(jsonObject, null);
    }

    @Deprecated
    @Nonnull
    public static ArrayList<STRSource> parse(@Nonnull JsonObject jsonObject, @Nullable STRPlatform platform) {
        ArrayList<STRSource> ret = new ArrayList<>();
        STRSource retSource;

        JsonElement srcElement = jsonObject.get("sources");
        // A missing or non-array "sources" gives an empty list before any other field is read.
        if (srcElement == null || !srcElement.isJsonArray()) {
            return ret;
        }

        // These top-level values are read once and the same objects are attached to every source
        // built below.
        STRMetrics retMetrics = MetricsParser.parse(jsonObject.get("metrics"));
        STRAdvertising retAdvertising = STRAdvertising.parse(jsonObject.get("advertising"));
        List<STRCSAIAd> retAds = STRCSAIAd.parse(jsonObject.get("ads"));
        String retEpg = getAsString(jsonObject, "epg_id");
        // A present "channel" key wins even when its value is not a primitive. In that case the
        // result is null and "channel_id" is not consulted. "program" and "program_id" work the
        // same way.
        String retChannel = !jsonObject.has("channel") ? getAsString(jsonObject, "channel_id") : getAsString(jsonObject, "channel");
        String retProgram = !jsonObject.has("program") ? getAsString(jsonObject, "program_id") : getAsString(jsonObject, "program");

        String mediaId = getAsString(jsonObject, "id");
        String mediaProjectId = getAsString(jsonObject, "project_id");
        String mediaRefId = getAsString(jsonObject, "ref_id");
        JsonArray sources = srcElement.getAsJsonArray();

        for (int i = 0; i < sources.size(); i++) {
            JsonElement element = sources.get(i);
            if (element == null || !element.isJsonObject()) continue;

            JsonObject sourceObject = element.getAsJsonObject();

            String id = getAsString(sourceObject, "id");
            String url = getAsString(sourceObject, "src");
            String cdn = getAsString(sourceObject, "cdn");
            String playbackPolicy = getAsString(sourceObject, "policy");
            DeliveryMethod deliveryMethod = getDeliveryMethod(getAsString(sourceObject, "type"));

            // Entries without a "src" string or with an unknown "type" are skipped, and their key
            // systems are never read.
            if (url == null || deliveryMethod == null) {
                continue;
            }

            ArrayList<KeySystems> keySystems = KeySystemParser.parse(sourceObject.get("key_systems"));
            String ssaiTrackingType;
            // ssaiTrackingType is "" when there is no "ssai" object, and null when that object
            // lacks a primitive "tracking_type", so the two cases stay distinguishable.
            if (sourceObject.get("ssai") != null && sourceObject.get("ssai").isJsonObject()) {
                JsonObject ssai = sourceObject.get("ssai").getAsJsonObject();
                ssaiTrackingType = getAsString(ssai, "tracking_type");
            } else {
                ssaiTrackingType = "";
            }
            if (keySystems.isEmpty() == false) {
                for (KeySystems keySystem : keySystems) {
                    // 各DRM種別ごとにSTRSourceを生成する
                    if (keySystem != null && keySystem.getDrmType() != null && keySystem.getLicenseUrl() != null) {
                        // An hdcp level of exactly "HDCP_NONE" forces STRSource.FORCE_L3; any
                        // other level, or none, leaves NOT_SET.
                        boolean isHdcpNone = keySystem.getHdcpLevel() != null && keySystem.getHdcpLevel().equals("HDCP_NONE");
                        retSource = new STRSource.Builder(url, deliveryMethod)
                            .keySystems(keySystem)
                            .cdn(cdn)
                            .id(id)
                            .metrics(retMetrics)
                            .playbackPolicy(playbackPolicy)
                            .ssaiTrackingType(ssaiTrackingType)
                            .advertising(retAdvertising)
                            .csaiAds(retAds)
                            .epg(retEpg)
                            .channel(retChannel)
                            .program(retProgram)
                            .mediaId(mediaId)
                            .mediaProjectId(mediaProjectId)
                            .mediaRefId(mediaRefId)
                            .securityLevel(isHdcpNone? STRSource.FORCE_L3: STRSource.NOT_SET)
                            .build();
                        ret.add(retSource);
                    }
                }
            }
            else {
                // key_systemsパラメータが指定されていない動画について
                retSource = new STRSource.Builder(url, deliveryMethod)
                    .cdn(cdn)
                    .id(id)
                    .metrics(retMetrics)
                    .playbackPolicy(playbackPolicy)
                    .ssaiTrackingType(ssaiTrackingType)
                    .advertising(retAdvertising)
                    .csaiAds(retAds)
                    .epg(retEpg)
                    .channel(retChannel)
                    .program(retProgram)
                    .mediaId(mediaId)
                    .mediaProjectId(mediaProjectId)
                    .mediaRefId(mediaRefId)
                    .build();
                ret.add(retSource);

            }
        }
        // With a platform, the list goes through convertSTRSources, which rebuilds each source and
        // applies the platform's DRM ordering or PlayReady removal.
        if (platform != null) {
            return STRSourceUtil.convertSTRSources(ret, platform);
        } else {
            return ret;
        }
    }
}
