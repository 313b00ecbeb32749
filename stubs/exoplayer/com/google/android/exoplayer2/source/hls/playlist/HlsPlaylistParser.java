// Stand-in helper for the ExoPlayer fork's HLS playlist parser: reads a master playlist (variants and
// renditions) or a media playlist (segments, durations, media sequence, program date time, end tag,
// EXT-X-DATERANGE tags).
package com.google.android.exoplayer2.source.hls.playlist;

import android.net.Uri;

import com.google.android.exoplayer2.StreaksParserException;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.melrovio.streaksplayer.model.DateRangeParams;

public final class HlsPlaylistParser implements com.google.android.exoplayer2.upstream.r.a<Object> {

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    /** Returns an {@link HlsMasterPlaylist} or an {@link e}. */
    @Override
    public Object parse(Uri uri, InputStream inputStream) throws IOException {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        if (lines.isEmpty() || !lines.get(0).replace("\uFEFF", "").startsWith("#EXTM3U")) {
            throw new StreaksParserException("Input does not start with the #EXTM3U header.", null);
        }
        for (String l : lines) {
            if (l.startsWith("#EXT-X-STREAM-INF")) {
                return parseMaster(uri, lines);
            }
        }
        return parseMedia(uri, lines);
    }

    private static HlsMasterPlaylist parseMaster(Uri baseUri, List<String> lines) {
        List<HlsMasterPlaylist.Entry> variants = new ArrayList<>();
        List<HlsMasterPlaylist.Entry> renditions = new ArrayList<>();
        Map<String, String> pendingVariant = null;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                pendingVariant = attributes(line.substring("#EXT-X-STREAM-INF:".length()));
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> attributes = attributes(line.substring("#EXT-X-MEDIA:".length()));
                String uri = attributes.get("URI");
                renditions.add(new HlsMasterPlaylist.Entry(attributes, uri == null ? null : resolve(baseUri, uri)));
            } else if (!line.startsWith("#") && pendingVariant != null) {
                variants.add(new HlsMasterPlaylist.Entry(pendingVariant, resolve(baseUri, line)));
                pendingVariant = null;
            }
        }
        return new HlsMasterPlaylist(variants, renditions, lines);
    }

    private static e parseMedia(Uri baseUri, List<String> lines) throws StreaksParserException {
        long targetDurationUs = 0;
        long mediaSequence = 0;
        int discontinuitySequence = 0;
        boolean hasEndTag = false;
        boolean hasProgramDateTime = false;
        long startTimeUs = 0;
        long segmentDurationUs = 0;
        long relativeStartTimeUs = 0;
        DateRangeParams pendingDateRange = null;
        List<e.a> segments = new ArrayList<>();
        try {
            for (String line : lines) {
                if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    targetDurationUs = Long.parseLong(value(line)) * 1000000L;
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    mediaSequence = Long.parseLong(value(line));
                } else if (line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE:")) {
                    discontinuitySequence = Integer.parseInt(value(line));
                } else if (line.equals("#EXT-X-ENDLIST")) {
                    hasEndTag = true;
                } else if (line.startsWith("#EXT-X-PROGRAM-DATE-TIME:")) {
                    if (!hasProgramDateTime) {
                        hasProgramDateTime = true;
                        startTimeUs = Util.parseXsDateTime(value(line)) * 1000L - relativeStartTimeUs;
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    String duration = value(line);
                    int comma = duration.indexOf(',');
                    segmentDurationUs = (long) (Double.parseDouble(comma < 0 ? duration : duration.substring(0, comma)) * 1000000);
                } else if (line.startsWith("#EXT-X-DATERANGE:")) {
                    pendingDateRange = new DateRangeParams(line);
                } else if (!line.startsWith("#")) {
                    // A segment here keeps only its duration, its start relative to the playlist,
                    // and the date range before it. ExoPlayer's parser also records tags such as
                    // EXT-X-KEY, EXT-X-BYTERANGE, EXT-X-DISCONTINUITY and the EXTINF title on each
                    // segment. In this stub those tags can only be read from the raw lines kept on
                    // the playlist.
                    segments.add(new e.a(segmentDurationUs, relativeStartTimeUs, pendingDateRange));
                    relativeStartTimeUs += segmentDurationUs;
                    segmentDurationUs = 0;
                    pendingDateRange = null;
                }
            }
        } catch (NumberFormatException e) {
            throw new StreaksParserException("Malformed media playlist", e);
        }
        return new e(startTimeUs, discontinuitySequence, mediaSequence, hasEndTag, hasProgramDateTime, segments,
                targetDurationUs, lines);
    }

    private static String value(String line) {
        return line.substring(line.indexOf(':') + 1).trim();
    }

    /** The attributes of a tag, quotes removed. */
    public static Map<String, String> attributes(String list) {
        Map<String, String> attributes = new LinkedHashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(list);
        while (matcher.find()) {
            String value = matcher.group(2);
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            attributes.put(matcher.group(1), value);
        }
        return attributes;
    }

    private static String resolve(Uri baseUri, String reference) {
        try {
            return URI.create(baseUri.toString()).resolve(reference).toString();
        } catch (IllegalArgumentException e) {
            return reference;
        }
    }
}
