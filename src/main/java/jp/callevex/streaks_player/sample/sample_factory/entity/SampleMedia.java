/*
 * Immutable description of one playable sample: display name and description, stream URI with its
 * delivery method, DRM license URI and type, ad URI, thumbnail URL and a separated-media flag.
 * Every field is public and final and is set once by the full constructor, which the shorter
 * constructor delegates to. The class is Serializable, so instances can be passed around as
 * serialized values.
 */
package jp.callevex.streaks_player.sample.sample_factory.entity;

import java.io.Serializable;

import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.enums.DrmType;

/**
 * サンプルで利用されるメディアです.
 *
 */
public class SampleMedia implements Serializable {

    public final String name;

    public final String description;

    public final String uri;

    public final DeliveryMethod deliveryMethod;

    public final String licenseUri;

    public final DrmType drmType;

    public final String adUri;

    public final String thumbnailUrl;

    public final boolean isSeparatedMedia;

    /**
     * Shorthand for media without a thumbnail: thumbnailUrl becomes null and isSeparatedMedia
     * becomes true.
     */
    public SampleMedia(String name,
                       String description,
                       String uri,
                       DeliveryMethod deliveryMethod,
                       String licenseUri,
                       DrmType drmType,
                       String adUri) {
        this(name, description, uri, deliveryMethod, licenseUri, drmType, adUri, null, true);
    }

    public SampleMedia(String name,
                       String description,
                       String uri,
                       DeliveryMethod deliveryMethod,
                       String licenseUri,
                       DrmType drmType,
                       String adUri,
                       String thumbnailUrl,
                       boolean isSeparatedMedia) {
        this.name = name;
        this.description = description;
        this.uri = uri;
        this.deliveryMethod = deliveryMethod;
        this.licenseUri = licenseUri;
        this.drmType = drmType;
        this.adUri = adUri;
        this.thumbnailUrl = thumbnailUrl;
        this.isSeparatedMedia = isSeparatedMedia;
    }

    /**
     * Lists every field for logging and debugging, quoting the string fields; null fields print as
     * null.
     */
    @Override
    public String toString() {
        return "SampleMedia{" +
        "name='" + name + '\''+
        ", description='" + description + '\''+
        ", uri='" + uri + '\''+
        ", deliveryMethod=" + deliveryMethod +
        ", licenseUri='" + licenseUri + '\''+
        ", drmType=" + drmType +
        ", adUri='" + adUri + '\''+
        ", thumbnailUrl='" + thumbnailUrl + '\''+
        ", isSeparatedMedia=" + isSeparatedMedia +
        '}';
    }
}
