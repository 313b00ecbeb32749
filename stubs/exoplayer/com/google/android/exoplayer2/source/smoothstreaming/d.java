// Stand-in for the ExoPlayer fork's SsMediaSource and its Factory (`d.b`). It loads the SmoothStreaming
// manifest and reads its duration, live flag and stream indexes (as track groups).
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;
import android.os.Handler;
import android.util.Xml;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.StreaksFormat;
import com.google.android.exoplayer2.StreaksParserException;
import com.google.android.exoplayer2.source.ManifestMediaSource;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.source.m;
import com.google.android.exoplayer2.source.w;
import com.google.android.exoplayer2.source.x;
import com.google.android.exoplayer2.upstream.f;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class d extends ManifestMediaSource {

    /** Factory. */
    public static final class b {
        private final f.a dataSourceFactory;
        private com.google.android.exoplayer2.drm.d<?> drmSessionManager = com.google.android.exoplayer2.drm.d.a();

        public b(f.a dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public b setDrmSessionManager(com.google.android.exoplayer2.drm.d<?> drmSessionManager) {
            this.drmSessionManager = drmSessionManager != null ? drmSessionManager
                    : com.google.android.exoplayer2.drm.d.a();
            return this;
        }

        public m createMediaSource(Uri uri) {
            return new d(uri, dataSourceFactory, drmSessionManager);
        }
    }

    /** The parsed manifest. */
    private static final class Manifest {
        final boolean isLive;
        final long durationUs;
        final long dvrWindowUs;
        final x trackGroups;
        final boolean isProtected;

        Manifest(boolean isLive, long durationUs, long dvrWindowUs, x trackGroups, boolean isProtected) {
            this.isLive = isLive;
            this.durationUs = durationUs;
            this.dvrWindowUs = dvrWindowUs;
            this.trackGroups = trackGroups;
            this.isProtected = isProtected;
        }
    }

    /**
     * The chunk source factory, event handler and event listener are ignored here, unlike in
     * ExoPlayer's SsMediaSource, which uses them.
     */
    public d(Uri uri, f.a dataSourceFactory, a.a_2 chunkSourceFactory, Handler eventHandler, Object eventListener) {
        this(uri, dataSourceFactory, null);
    }

    private d(Uri uri, f.a dataSourceFactory, com.google.android.exoplayer2.drm.d<?> drmSessionManager) {
        super(uri, dataSourceFactory, drmSessionManager);
    }

    @Override
    protected void startLoading() {
        load(uri, d::parseManifest, manifest -> {
            // A live window's length here is the DVRWindowLength alone, unlike ExoPlayer, which
            // derives the live window from the stream's chunk times and only caps it by that
            // length.
            long durationUs = manifest.isLive ? manifest.dvrWindowUs : manifest.durationUs;
            // ExoPlayer moves a live default position that is less than 5 s past the window start
            // to the smaller of 5 s and half the window; here it is only kept at least 0.
            long defaultPositionUs = manifest.isLive && durationUs != C.TIME_UNSET ? Math.max(0, durationUs - 30000000L) : 0;
            publish(new SinglePeriodTimeline(null, C.TIME_UNSET, durationUs, manifest.isLive, defaultPositionUs, null),
                    manifest.trackGroups, manifest.isProtected);
        });
    }

    private static Manifest parseManifest(Uri uri, InputStream inputStream) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, null);
            boolean found = false;
            boolean isLive = false;
            long timescale = 10000000L;
            long duration = 0;
            long dvrWindow = 0;
            boolean isProtected = false;
            List<w> groups = new ArrayList<>();
            int type = 0;
            String language = null;
            String name = null;
            List<StreaksFormat> formats = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("SmoothStreamingMedia".equals(tag)) {
                        found = true;
                        isLive = "TRUE".equalsIgnoreCase(parser.getAttributeValue(null, "IsLive"));
                        timescale = parseLong(parser.getAttributeValue(null, "TimeScale"), 10000000L);
                        duration = parseLong(parser.getAttributeValue(null, "Duration"), 0);
                        dvrWindow = parseLong(parser.getAttributeValue(null, "DVRWindowLength"), 0);
                    } else if ("Protection".equals(tag)) {
                        isProtected = true;
                    } else if ("StreamIndex".equals(tag)) {
                        String streamType = parser.getAttributeValue(null, "Type");
                        // Any Type other than video or audio becomes text here, unlike ExoPlayer's
                        // manifest parser, which rejects an unknown stream type.
                        type = "video".equals(streamType) ? 2 : "audio".equals(streamType) ? 1 : 3;
                        language = parser.getAttributeValue(null, "Language");
                        name = parser.getAttributeValue(null, "Name");
                        formats = new ArrayList<>();
                    } else if ("QualityLevel".equals(tag) && formats != null) {
                        String fourCc = parser.getAttributeValue(null, "FourCC");
                        formats.add(new StreaksFormat(parser.getAttributeValue(null, "Index"), name,
                                mimeOfFourCc(fourCc),
                                fourCc, (int) parseLong(parser.getAttributeValue(null, "Bitrate"), -1),
                                (int) parseLong(parser.getAttributeValue(null, "MaxWidth"), -1),
                                (int) parseLong(parser.getAttributeValue(null, "MaxHeight"), -1), -1f,
                                (int) parseLong(parser.getAttributeValue(null, "Channels"), -1),
                                (int) parseLong(parser.getAttributeValue(null, "SamplingRate"), -1), language, 0, 0));
                    }
                } else if (event == XmlPullParser.END_TAG && "StreamIndex".equals(parser.getName()) && formats != null) {
                    if (!formats.isEmpty()) {
                        groups.add(new w(type, formats.toArray(new StreaksFormat[0])));
                    }
                    formats = null;
                }
            }
            if (!found) {
                throw new StreaksParserException("No SmoothStreamingMedia element", null);
            }
            long durationUs = duration == 0 ? C.TIME_UNSET : duration * 1000000L / timescale;
            long dvrWindowUs = dvrWindow == 0 ? C.TIME_UNSET : dvrWindow * 1000000L / timescale;
            return new Manifest(isLive, durationUs, dvrWindowUs, new x(groups.toArray(new w[0])), isProtected);
        } catch (XmlPullParserException | RuntimeException e) {
            throw new StreaksParserException("Malformed SmoothStreaming manifest: " + uri, e);
        }
    }

    /** The sample MIME type of a FourCC, or null. */
    private static String mimeOfFourCc(String fourCc) {
        if (fourCc == null) {
            return null;
        }
        String code = fourCc.toLowerCase();
        if (code.equals("h264") || code.equals("x264") || code.equals("avc1") || code.equals("davc")) {
            return "video/avc";
        } else if (code.startsWith("aac")) {
            return "audio/mp4a-latm";
        }
        return com.google.android.exoplayer2.source.hls.j.mimeOf(code);
    }

    private static long parseLong(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            // A malformed number falls back to the default here, unlike ExoPlayer's manifest
            // parser, which throws a parser exception.
            return defaultValue;
        }
    }
}
