// Stand-in helper for the ExoPlayer fork's HLS master playlist: variants (EXT-X-STREAM-INF) and
// renditions (EXT-X-MEDIA).
package com.google.android.exoplayer2.source.hls.playlist;

import java.util.List;
import java.util.Map;

public final class HlsMasterPlaylist {

    /** One tag's attributes, and for a variant its URL. */
    public static final class Entry {
        public final Map<String, String> attributes;
        public final String url;

        public Entry(Map<String, String> attributes, String url) {
            this.attributes = attributes;
            this.url = url;
        }
    }

    public final List<Entry> variants;
    public final List<Entry> renditions;
    public final List<String> lines;

    public HlsMasterPlaylist(List<Entry> variants, List<Entry> renditions, List<String> lines) {
        this.variants = variants;
        this.renditions = renditions;
        this.lines = lines;
    }
}
