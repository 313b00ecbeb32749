/*
 * Loads sample playback data from JSON files bundled in the app's assets and turns it into model
 * objects for the sample screens. The three media-list methods share one streaming parser: it
 * reads a top-level array of groups, and each group holds a "samples" array of media objects. The
 * other methods either stream a "samples" array out of a top-level object or hand back a raw Gson
 * tree. Every read opens its asset anew and keeps no state between calls. An IOException is
 * printed and swallowed, so callers get whatever was parsed before the failure.
 */
package jp.callevex.streaks_player.sample.sample_factory;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.JsonReader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.enums.DrmType;
import jp.callevex.streaks_player.sample.sample_factory.entity.SampleMedia;
import jp.callevex.streaks_player.sample.sample_factory.entity.SampleMediaGroup;
import jp.callevex.streaks_player.sample.sample_factory.entity.StreaksApiMedia;

public class SampleDataFactory {
    private static final String TAG = SampleDataFactory.class.getSimpleName();

    /**
     * Each create method reads one fixed asset name. If the file cannot be opened, the result is
     * an empty list rather than an exception.
     */
    public List<SampleMediaGroup> createSampleMedias(Context context) {
        return read(context, "media_default.json");
    }

    public List<SampleMediaGroup> createBGSampleMedia(Context context) {
        return read(context, "media_background_play.json");
    }

    public List<SampleMediaGroup> createADSampleMedia(Context context) {
        return read(context, "media_ad.json");
    }

    /**
     * Expects an object whose "samples" key holds an array of API media entries. Entries are
     * returned in file order.
     */
    public List<StreaksApiMedia> createStreaksApiMedias(Context context) {
        return readStreaksApiMedia(context, "streaks_api_list.json");
    }

    /**
     * Gson's getAsJsonObject throws IllegalStateException when the parsed root is not a JSON
     * object.
     */
    public JsonObject readStreaksApiJson(Context context) {
        return readJson(context, "streaks_api.json").getAsJsonObject();
    }

    /**
     * Returns the parsed root of any JSON type, or null when the asset cannot be opened or parsed.
     */
    public JsonElement readListMenu(Context context) {
        return readJson(context, "list_menu.json");
    }

    /**
     * Expected shape is [{"name":..,"description":..,"samples":[{..},..]},..]. Only IOException is
     * caught here, and the groups added before it are kept.
     */
    private List<SampleMediaGroup> read(Context context, String fileName) {
        List<SampleMediaGroup> result = new ArrayList<>();

        AssetManager am = context.getAssets();
        InputStream is = null;
        try {
            is = am.open(fileName);
            JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
            reader.beginArray();
            while ( reader.hasNext() ) {
                List<SampleMedia> medias = new ArrayList<>();
                // Empty-string defaults mean a group with no "name" or "description" key is still
                // built with non-null text.
                String groupName = "";
                String description = "";
                reader.beginObject();
                while ( reader.hasNext() ) {
                    switch ( reader.nextName() ) {
                        case "name":
                            groupName = reader.nextString();
                            break;
                        case "description":
                            description = reader.nextString();
                            break;
                        case "samples":
                            reader.beginArray();
                            while ( reader.hasNext() ) {
                                // readEntity consumes exactly one media object, leaving the reader
                                // on the next array element or on the array end.
                                medias.add( readEntity(reader) );
                            }
                            reader.endArray();
                            break;
                        // Keys other than the three above are consumed with nextString, so their
                        // values are expected to be strings.
                        default:
                            reader.nextString();
                            break;
                    }
                }
                reader.endObject();
                // A group is added only after its whole object is read, so groups keep their order
                // in the file.
                result.add(new SampleMediaGroup(groupName, description, medias));
            }
            reader.endArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the asset stream also frees the readers that wrap it. A failure while
            // closing is ignored.
            if ( is != null ) {
                try {
                    is.close();
                } catch (Exception e) {
                    // NOP
                }
            }
        }
        return result;
    }

    /**
     * The reader must be positioned at the start of a media object. If a key repeats, the last
     * value wins.
     */
    private SampleMedia readEntity(JsonReader reader ) throws IOException {
        String mediaName = null;
        String description = null;
        String uri = null;
        String protocol = null;
        String drmScheme = null;
        // licenseUri defaults to an empty string while the other text fields default to null.
        // isSeparatedMedia is true when its key is absent.
        String licenseUri = "";
        String thumbnailUri = null;
        boolean isSeparatedMedia = true;
        String adTagUri = null;
        reader.beginObject();
        while ( reader.hasNext() ) {
            switch ( reader.nextName() ) {
                case "name":
                    mediaName = reader.nextString();
                    break;
                case "uri":
                    uri = reader.nextString();
                    break;
                case "protocol":
                    protocol = reader.nextString();
                    break;
                case "drm_scheme":
                    drmScheme = reader.nextString();
                    break;
                case "drm_license_uri":
                    licenseUri = reader.nextString();
                    break;
                case "thumbnail_uri":
                    thumbnailUri = reader.nextString();
                    break;
                case "isSeparatedMedia":
                    isSeparatedMedia = reader.nextBoolean();
                    break;
                case "ad_tag_uri":
                    adTagUri = reader.nextString();
                    break;
                case "description":
                    description = reader.nextString();
                    break;
                default:
                    // skipValue discards a value of any type, including nested objects and arrays.
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        // Matching is exact and case-sensitive, so "widevine" gives WIDE_VINE, while "Widevine" or
        // a missing key leaves drmType null.
        DrmType drmType = null;
        if ( drmScheme != null ) {
            switch ( drmScheme ) {
                case "playready":
                    drmType = DrmType.PLAY_READY;
                    break;
                case "widevine":
                    drmType = DrmType.WIDE_VINE;
                    break;
            }
        }
        // Same pattern as the DRM mapping: "hls" gives HLS, and an unknown or absent protocol
        // leaves deliveryMethod null.
        DeliveryMethod deliveryMethod = null;
        if ( protocol != null ) {
            switch ( protocol ) {
                case "dash" :
                    deliveryMethod = DeliveryMethod.MPEG_DASH;
                    break;
                case "sstr" :
                    deliveryMethod = DeliveryMethod.SMOOTH_STREAMING;
                    break;
                case "hls" :
                    deliveryMethod = DeliveryMethod.HLS;
                    break;
            }
        }
        return new SampleMedia(mediaName, description, uri, deliveryMethod, licenseUri, drmType, adTagUri, thumbnailUri, isSeparatedMedia);
    }

    /**
     * Unlike the streaming readers, this builds the whole tree in memory and catches every
     * exception, not just IOException.
     */
    private JsonElement readJson(Context context, String fileName) {
        AssetManager am = context.getAssets();
        JsonElement je = null;
        // try-with-resources closes the reader and the asset stream. No charset is given, so the
        // platform default is used.
        try (InputStreamReader reader = new InputStreamReader(am.open(fileName))) {
            je = JsonParser.parseReader(reader);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return je;
    }

    private List<StreaksApiMedia> readStreaksApiMedia(Context context, String fileName) {
        List<StreaksApiMedia> result = new ArrayList<>();
        AssetManager am = context.getAssets();
        InputStream is = null;
        try {
            is = am.open(fileName);
            JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
            reader.beginObject();
            while ( reader.hasNext() ) {
                switch ( reader.nextName() ) {
                    case "samples":
                        reader.beginArray();
                        while ( reader.hasNext() ) {
                            result.add(readStreaksApiEntity(reader));
                        }
                        reader.endArray();
                        break;
                    default:
                        // Top-level keys other than "samples" are read as strings, and the switch
                        // has no break because this is its last branch.
                        reader.nextString();
                }
            }
        } catch (IOException e ) {
            e.printStackTrace();
        } finally {
            if ( is != null ) {
                try {
                    is.close();
                } catch (Exception e) {
                    // NOP
                }
            }
        }
        return result;
    }

    /**
     * Reads one object with the four known keys. Missing keys stay null and any other key is
     * skipped.
     */
    private StreaksApiMedia readStreaksApiEntity(JsonReader reader) throws IOException {
        String name = null;
        String apiKey = null;
        String projectId = null;
        String mediaId = null;
        reader.beginObject();
        while ( reader.hasNext() ) {
            switch ( reader.nextName() ) {
                case "name":
                    name = reader.nextString();
                    break;
                case "api_key":
                    apiKey = reader.nextString();
                    break;
                case "project_id":
                    projectId = reader.nextString();
                    break;
                case "media_id":
                    mediaId = reader.nextString();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return new StreaksApiMedia(name, apiKey, projectId, mediaId);
    }
}
