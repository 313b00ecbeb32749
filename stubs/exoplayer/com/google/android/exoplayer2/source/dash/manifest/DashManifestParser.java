// Stand-in helper for the ExoPlayer fork's DASH manifest parser: reads the MPD's type, times and
// durations and the first period's adaptation sets and representations.
package com.google.android.exoplayer2.source.dash.manifest;

import android.net.Uri;
import android.util.Xml;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.StreaksFormat;
import com.google.android.exoplayer2.StreaksParserException;
import com.google.android.exoplayer2.source.hls.j;
import com.google.android.exoplayer2.source.w;
import com.google.android.exoplayer2.source.x;
import com.google.android.exoplayer2.util.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DashManifestParser implements com.google.android.exoplayer2.upstream.r.a<b> {

    private static final Pattern DURATION = Pattern.compile(
            "^(-)?P(?:(\\d+(?:\\.\\d+)?)Y)?(?:(\\d+(?:\\.\\d+)?)M)?(?:(\\d+(?:\\.\\d+)?)D)?"
                    + "(?:T(?:(\\d+(?:\\.\\d+)?)H)?(?:(\\d+(?:\\.\\d+)?)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?$");

    @Override
    public b parse(Uri uri, InputStream inputStream) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            return parseMpd(parser);
        } catch (XmlPullParserException | RuntimeException e) {
            throw new StreaksParserException("Malformed MPD: " + uri, e);
        }
    }

    private static b parseMpd(XmlPullParser parser) throws XmlPullParserException, IOException {
        boolean foundMpd = false;
        boolean dynamic = false;
        long availabilityStartTimeMs = C.TIME_UNSET;
        long durationMs = C.TIME_UNSET;
        long timeShiftBufferDepthMs = C.TIME_UNSET;
        long suggestedPresentationDelayMs = C.TIME_UNSET;
        long periodStartMs = 0;
        long periodDurationMs = C.TIME_UNSET;
        int periodCount = 0;
        boolean isProtected = false;
        List<w> groups = new ArrayList<>();

        // State of the adaptation set and representation being read (first period only).
        boolean inFirstPeriod = false;
        String setAttrContentType = null;
        String setMimeType = null;
        String setCodecs = null;
        String setLang = null;
        String setLabel = null;
        int setFlags = 0;
        int setChannels = -1;
        List<String[]> reps = null;
        String[] rep = null;
        boolean readLabel = false;

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = localName(parser.getName());
            if (event == XmlPullParser.START_TAG) {
                if ("MPD".equals(name)) {
                    foundMpd = true;
                    dynamic = "dynamic".equals(parser.getAttributeValue(null, "type"));
                    availabilityStartTimeMs = dateTime(parser.getAttributeValue(null, "availabilityStartTime"));
                    durationMs = duration(parser.getAttributeValue(null, "mediaPresentationDuration"));
                    timeShiftBufferDepthMs = duration(parser.getAttributeValue(null, "timeShiftBufferDepth"));
                    suggestedPresentationDelayMs = duration(parser.getAttributeValue(null, "suggestedPresentationDelay"));
                } else if ("Period".equals(name)) {
                    periodCount++;
                    // Only the first Period is read in this stub, and later periods are skipped.
                    // ExoPlayer's DashManifestParser builds every period of the MPD.
                    inFirstPeriod = periodCount == 1;
                    if (inFirstPeriod) {
                        long start = duration(parser.getAttributeValue(null, "start"));
                        periodStartMs = start == C.TIME_UNSET ? 0 : start;
                        periodDurationMs = duration(parser.getAttributeValue(null, "duration"));
                    }
                } else if (!inFirstPeriod) {
                    continue;
                } else if ("AdaptationSet".equals(name)) {
                    setAttrContentType = parser.getAttributeValue(null, "contentType");
                    setMimeType = parser.getAttributeValue(null, "mimeType");
                    setCodecs = parser.getAttributeValue(null, "codecs");
                    setLang = parser.getAttributeValue(null, "lang");
                    setLabel = null;
                    setFlags = 0;
                    setChannels = -1;
                    reps = new ArrayList<>();
                } else if ("Representation".equals(name) && reps != null) {
                    rep = new String[] {
                            parser.getAttributeValue(null, "id"),
                            parser.getAttributeValue(null, "bandwidth"),
                            parser.getAttributeValue(null, "width"),
                            parser.getAttributeValue(null, "height"),
                            parser.getAttributeValue(null, "frameRate"),
                            parser.getAttributeValue(null, "codecs"),
                            parser.getAttributeValue(null, "mimeType"),
                            parser.getAttributeValue(null, "audioSamplingRate"),
                            null};
                } else if ("ContentProtection".equals(name)) {
                    isProtected = true;
                } else if ("Role".equals(name)) {
                    // Only the role value "main" sets a flag (default selection) here. ExoPlayer's
                    // parser also turns a forced-subtitle role into the forced selection flag.
                    if ("main".equals(parser.getAttributeValue(null, "value"))) {
                        setFlags |= 1;
                    }
                } else if ("Label".equals(name)) {
                    readLabel = true;
                } else if ("AudioChannelConfiguration".equals(name)) {
                    String value = parser.getAttributeValue(null, "value");
                    if (rep != null) {
                        // The value is read as a plain channel count whatever the descriptor's
                        // schemeIdUri is. ExoPlayer's parser checks the scheme and decodes some
                        // schemes' values differently, giving an unset count for schemes it does
                        // not know.
                        rep[8] = value;
                    } else {
                        setChannels = parseInt(value, -1);
                    }
                }
            } else if (event == XmlPullParser.TEXT && readLabel) {
                setLabel = parser.getText().trim();
            } else if (event == XmlPullParser.END_TAG) {
                if ("Label".equals(name)) {
                    readLabel = false;
                } else if ("Period".equals(name)) {
                    inFirstPeriod = false;
                } else if ("Representation".equals(name) && rep != null && reps != null) {
                    reps.add(rep);
                    rep = null;
                } else if ("AdaptationSet".equals(name) && reps != null) {
                    if (!reps.isEmpty()) {
                        groups.add(buildGroup(setAttrContentType, setMimeType, setCodecs, setLang, setLabel, setFlags,
                                setChannels, reps));
                    }
                    reps = null;
                }
            }
        }
        if (!foundMpd) {
            throw new StreaksParserException("No MPD element", null);
        }
        if (durationMs == C.TIME_UNSET) {
            durationMs = periodDurationMs;
        }
        return new b(dynamic, availabilityStartTimeMs, durationMs, timeShiftBufferDepthMs, suggestedPresentationDelayMs,
                periodStartMs, new x(groups.toArray(new w[0])), isProtected);
    }

    private static w buildGroup(String contentType, String setMimeType, String setCodecs, String lang, String label,
            int flags, int setChannels, List<String[]> reps) {
        StreaksFormat[] formats = new StreaksFormat[reps.size()];
        int trackType = trackType(contentType);
        for (int i = 0; i < reps.size(); i++) {
            String[] r = reps.get(i);
            String codecs = r[5] != null ? r[5] : setCodecs;
            String containerMime = r[6] != null ? r[6] : setMimeType;
            String sampleMime = j.mimeOf(codecs);
            if (sampleMime == null && containerMime != null
                    && (containerMime.startsWith("text/") || containerMime.equals("application/ttml+xml"))) {
                sampleMime = containerMime;
            }
            if (trackType == 0) {
                trackType = trackType(sampleMime != null ? sampleMime : containerMime);
            }
            formats[i] = new StreaksFormat(r[0], label, sampleMime, codecs, parseInt(r[1], -1), parseInt(r[2], -1),
                    parseInt(r[3], -1), frameRate(r[4]), r[8] != null ? parseInt(r[8], -1) : setChannels,
                    parseInt(r[7], -1), lang, flags, 0);
        }
        // An adaptation set whose type stays unknown becomes video (2) in this stub, while
        // ExoPlayer's parser keeps its type unknown.
        return new w(trackType == 0 ? 2 : trackType, formats);
    }

    /** 2 video, 1 audio, 3 text, 0 unknown, from a content type or a MIME type. */
    private static int trackType(String type) {
        if (type == null) {
            return 0;
        } else if (type.startsWith("video")) {
            return 2;
        } else if (type.startsWith("audio")) {
            return 1;
        } else if (type.startsWith("text") || type.equals("application/ttml+xml") || type.equals("application/cea-608")) {
            return 3;
        }
        return 0;
    }

    private static String localName(String name) {
        if (name == null) {
            return null;
        }
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    private static long dateTime(String value) throws StreaksParserException {
        return value == null ? C.TIME_UNSET : Util.parseXsDateTime(value);
    }

    /** An xs:duration in ms, or TIME_UNSET. */
    static long duration(String value) {
        if (value == null) {
            return C.TIME_UNSET;
        }
        Matcher matcher = DURATION.matcher(value.trim());
        if (!matcher.matches()) {
            // A value that does not match the xs:duration pattern gives TIME_UNSET here.
            // ExoPlayer's Util.parseXsDuration instead reads such a value as a plain number of
            // hours; for example, "2" gives 7,200,000 ms.
            return C.TIME_UNSET;
        }
        double seconds = number(matcher.group(2)) * 31556908 + number(matcher.group(3)) * 2629739
                + number(matcher.group(4)) * 86400 + number(matcher.group(5)) * 3600
                + number(matcher.group(6)) * 60 + number(matcher.group(7));
        long ms = (long) (seconds * 1000);
        return matcher.group(1) != null ? -ms : ms;
    }

    private static double number(String value) {
        return value == null ? 0 : Double.parseDouble(value);
    }

    private static float frameRate(String value) {
        if (value == null) {
            return -1f;
        }
        try {
            int slash = value.indexOf('/');
            return slash < 0 ? Float.parseFloat(value)
                    : Float.parseFloat(value.substring(0, slash)) / Float.parseFloat(value.substring(slash + 1));
        } catch (NumberFormatException e) {
            return -1f;
        }
    }

    private static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return (int) Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
