// Stand-in for the ExoPlayer fork's HlsMediaSource and its Factory (`j.b`). It loads the playlist
// through the factory's data source; for a master playlist it builds the track groups from the variants
// and renditions and loads the first variant's media playlist. The media playlist gives the window:
// duration, live (no end tag), start time, and the EXT-X-DATERANGE tags (as DateRangeParams on the
// segments). Each loaded playlist is offered to the tag searchers. A live playlist is reloaded every
// target duration. The WebVTT segments of each subtitle rendition are loaded once; their cues go to the
// player.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.StreaksFormat;
import com.google.android.exoplayer2.drm.d;
import com.google.android.exoplayer2.source.ManifestMediaSource;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.source.hls.playlist.e;
import com.google.android.exoplayer2.source.m;
import com.google.android.exoplayer2.source.w;
import com.google.android.exoplayer2.source.x;
import com.google.android.exoplayer2.text.webvtt.WebvttParser;
import com.google.android.exoplayer2.upstream.f;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.melrovio.streaksplayer.hls.STRHlsTagSearcher;

public final class j extends ManifestMediaSource {

    /** Factory. */
    public static final class b {
        private final f.a dataSourceFactory;
        private List<STRHlsTagSearcher> tagSearchers = Collections.emptyList();
        private c extractorFactory = new c(0, false);
        private boolean replaceUrlIfLoadFailed;
        private d<?> drmSessionManager = d.a();

        public b(f.a dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /** The tag searchers offered every loaded playlist. */
        public b b(List<STRHlsTagSearcher> tagSearchers) {
            this.tagSearchers = tagSearchers == null ? Collections.emptyList() : new ArrayList<>(tagSearchers);
            return this;
        }

        /** Extractor factory. */
        public b a(c extractorFactory) {
            this.extractorFactory = extractorFactory;
            return this;
        }

        /** Replace the URL if a load failed. */
        public b a(boolean replaceUrlIfLoadFailed) {
            this.replaceUrlIfLoadFailed = replaceUrlIfLoadFailed;
            return this;
        }

        public b setDrmSessionManager(d<?> drmSessionManager) {
            this.drmSessionManager = drmSessionManager != null ? drmSessionManager : d.a();
            return this;
        }

        public m createMediaSource(Uri uri) {
            return new j(uri, dataSourceFactory, drmSessionManager, tagSearchers, extractorFactory);
        }
    }

    private final List<STRHlsTagSearcher> tagSearchers;
    private final c extractorFactory;
    private final Runnable refreshTask = this::loadMediaPlaylist;
    private HlsMasterPlaylist masterPlaylist;
    private Uri mediaPlaylistUri;
    private x trackGroups;
    private e lastPlaylist;
    private boolean isProtected;

    j(Uri uri, f.a dataSourceFactory, d<?> drmSessionManager, List<STRHlsTagSearcher> tagSearchers, c extractorFactory) {
        super(uri, dataSourceFactory, drmSessionManager);
        this.tagSearchers = tagSearchers;
        this.extractorFactory = extractorFactory;
    }

    @Override
    protected void startLoading() {
        masterPlaylist = null;
        lastPlaylist = null;
        isProtected = false;
        load(uri, new HlsPlaylistParser(), playlist -> {
            if (playlist instanceof HlsMasterPlaylist) {
                masterPlaylist = (HlsMasterPlaylist) playlist;
                offerToTagSearchers(masterPlaylist.lines);
                if (masterPlaylist.variants.isEmpty()) {
                    throw new IOException("No variant in the master playlist: " + uri);
                }
                trackGroups = buildTrackGroups(masterPlaylist);
                // Only the first variant's media playlist is ever loaded and refreshed in this
                // stub. ExoPlayer's HLS source, by contrast, can switch between variants as track
                // selection and bandwidth change. Here the other variants only show up as formats
                // in the track groups.
                mediaPlaylistUri = Uri.parse(masterPlaylist.variants.get(0).url);
                loadMediaPlaylist();
                loadSubtitles(masterPlaylist);
            } else {
                mediaPlaylistUri = uri;
                trackGroups = new x(new w(2, new StreaksFormat("0", null, null, null, -1, -1, -1, -1f, -1, -1, null, 0, 0)));
                onMediaPlaylist((e) playlist);
            }
        });
    }

    private void loadMediaPlaylist() {
        load(mediaPlaylistUri, new HlsPlaylistParser(), playlist -> {
            if (!(playlist instanceof e)) {
                throw new IOException("Not a media playlist: " + mediaPlaylistUri);
            }
            onMediaPlaylist((e) playlist);
        });
    }

    /** Loads each subtitle rendition's playlist and its WebVTT segments; their cues go to the player. */
    private void loadSubtitles(HlsMasterPlaylist master) {
        for (HlsMasterPlaylist.Entry rendition : master.renditions) {
            if (!"SUBTITLES".equals(rendition.attributes.get("TYPE")) || rendition.url == null) {
                continue;
            }
            String formatId = rendition.attributes.get("GROUP-ID") + ":" + rendition.attributes.get("NAME");
            Uri playlistUri = Uri.parse(rendition.url);
            // Each subtitle rendition's playlist is loaded once, all of its WebVTT segments are
            // fetched up front, and the playlist is never reloaded, even for a live stream.
            // ExoPlayer instead loads subtitle segments as chunks while playback goes on.
            load(playlistUri, new HlsPlaylistParser(), playlist -> {
                if (!(playlist instanceof e)) {
                    throw new IOException("Not a media playlist: " + playlistUri);
                }
                List<Uri> segmentUris = new ArrayList<>();
                for (String line : ((e) playlist).lines) {
                    if (!line.startsWith("#")) {
                        segmentUris.add(Uri.parse(URI.create(rendition.url).resolve(line).toString()));
                    }
                }
                loadSubtitleSegments(formatId, segmentUris, new ArrayList<>());
            });
        }
    }

    /** Loads the segments one after another, then hands on all their cues. */
    private void loadSubtitleSegments(String formatId, List<Uri> segmentUris, List<WebvttParser.TimedCue> cues) {
        if (segmentUris.isEmpty()) {
            publishTextCues(formatId, cues);
            return;
        }
        load(segmentUris.get(0), new WebvttParser(), segmentCues -> {
            cues.addAll(segmentCues);
            loadSubtitleSegments(formatId, segmentUris.subList(1, segmentUris.size()), cues);
        });
    }

    private void onMediaPlaylist(e playlist) {
        offerToTagSearchers(playlist.lines);
        for (String line : playlist.lines) {
            if (line.startsWith("#EXT-X-KEY:") && !line.contains("METHOD=NONE")) {
                isProtected = true;
            }
        }
        if (!playlist.m && lastPlaylist != null) {
            e.a overlapping = com.google.android.exoplayer2.source.hls.playlist.b.a(lastPlaylist, playlist);
            if (overlapping != null) {
                playlist = playlist.a(lastPlaylist.f + overlapping.g, playlist.h);
            }
        }
        lastPlaylist = playlist;
        boolean isLive = !playlist.l;
        long windowStartTimeMs = playlist.m ? playlist.f / 1000 : C.TIME_UNSET;
        long defaultPositionUs = isLive ? Math.max(0, playlist.durationUs - 3 * playlist.targetDurationUs) : 0;
        publish(new SinglePeriodTimeline(new g(playlist), windowStartTimeMs, playlist.durationUs,
                isLive, defaultPositionUs, null), trackGroups, isProtected);
        if (isLive && !isReleased()) {
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, Math.max(1000, playlist.targetDurationUs / 1000));
        }
    }

    private void offerToTagSearchers(List<String> lines) {
        for (STRHlsTagSearcher searcher : tagSearchers) {
            if (searcher != null) {
                searcher.search(lines);
            }
        }
    }

    @Override
    protected void onReleased() {
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
    }

    private x buildTrackGroups(HlsMasterPlaylist master) {
        List<w> groups = new ArrayList<>();
        List<StreaksFormat> variantFormats = new ArrayList<>();
        String audioCodecs = null;
        for (int i = 0; i < master.variants.size(); i++) {
            Map<String, String> attributes = master.variants.get(i).attributes;
            String codecs = attributes.get("CODECS");
            String videoCodecs = codecsOfType(codecs, "video");
            if (audioCodecs == null) {
                audioCodecs = codecsOfType(codecs, "audio");
            }
            int width = -1;
            int height = -1;
            String resolution = attributes.get("RESOLUTION");
            if (resolution != null && resolution.contains("x")) {
                width = parseInt(resolution.substring(0, resolution.indexOf('x')), -1);
                height = parseInt(resolution.substring(resolution.indexOf('x') + 1), -1);
            }
            float frameRate = -1f;
            if (attributes.get("FRAME-RATE") != null) {
                try {
                    frameRate = Float.parseFloat(attributes.get("FRAME-RATE"));
                } catch (NumberFormatException ignored) {
                    // Left unknown.
                }
            }
            variantFormats.add(new StreaksFormat(String.valueOf(i), null, mimeOf(videoCodecs), videoCodecs,
                    parseInt(attributes.get("BANDWIDTH"), -1), width, height, frameRate, -1, -1, null, 0, 0));
        }
        groups.add(new w(2, variantFormats.toArray(new StreaksFormat[0])));
        boolean hasAudioRendition = false;
        for (HlsMasterPlaylist.Entry rendition : master.renditions) {
            Map<String, String> attributes = rendition.attributes;
            String type = attributes.get("TYPE");
            String name = attributes.get("NAME");
            String language = attributes.get("LANGUAGE");
            int flags = ("YES".equals(attributes.get("DEFAULT")) ? 1 : 0)
                    | ("YES".equals(attributes.get("FORCED")) ? 2 : 0)
                    | ("YES".equals(attributes.get("AUTOSELECT")) ? 4 : 0);
            String id = attributes.get("GROUP-ID") + ":" + name;
            if ("AUDIO".equals(type)) {
                hasAudioRendition = true;
                String channels = attributes.get("CHANNELS");
                int channelCount = channels == null ? -1 : parseInt(channels.split("/")[0], -1);
                groups.add(new w(1, new StreaksFormat(id, name, audioCodecs != null ? mimeOf(audioCodecs) : "audio/mp4a-latm",
                        audioCodecs, -1, -1, -1, -1f, channelCount, -1, language, flags, 0)));
            } else if ("SUBTITLES".equals(type)) {
                groups.add(new w(3, new StreaksFormat(id, name, "text/vtt", null, -1, -1, -1, -1f, -1, -1, language, flags, 0)));
            } else if ("CLOSED-CAPTIONS".equals(type)) {
                groups.add(new w(3, new StreaksFormat(attributes.get("INSTREAM-ID"), name, "application/cea-608", null, -1,
                        -1, -1, -1f, -1, -1, language, flags, 0)));
            }
        }
        if (!hasAudioRendition && audioCodecs != null) {
            groups.add(new w(1, new StreaksFormat("audio", null, mimeOf(audioCodecs), audioCodecs, -1, -1, -1, -1f, -1, -1,
                    null, 0, 0)));
        }
        if (extractorFactory.exposeCea608WhenMissingDeclarations && !hasType(master, "CLOSED-CAPTIONS")) {
            groups.add(new w(3, new StreaksFormat("CC1", null, "application/cea-608", null, -1, -1, -1, -1f, -1, -1, null, 0, 0)));
        }
        return new x(groups.toArray(new w[0]));
    }

    private static boolean hasType(HlsMasterPlaylist master, String type) {
        for (HlsMasterPlaylist.Entry rendition : master.renditions) {
            if (type.equals(rendition.attributes.get("TYPE"))) {
                return true;
            }
        }
        return false;
    }

    /** The codecs of a CODECS list that are of the type ("video" or "audio"), or null. */
    private static String codecsOfType(String codecs, String type) {
        if (codecs == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (String codec : codecs.split(",")) {
            String mime = mimeOf(codec.trim());
            if (mime != null && mime.startsWith(type + "/")) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(codec.trim());
            }
        }
        return builder.length() == 0 ? null : builder.toString();
    }

    /** The sample MIME type of the first codec of a list, or null. */
    public static String mimeOf(String codecs) {
        if (codecs == null) {
            return null;
        }
        String codec = codecs.split(",")[0].trim();
        if (codec.startsWith("avc1") || codec.startsWith("avc3")) {
            return "video/avc";
        } else if (codec.startsWith("hvc1") || codec.startsWith("hev1")) {
            return "video/hevc";
        } else if (codec.startsWith("vp09") || codec.startsWith("vp9")) {
            return "video/x-vnd.on2.vp9";
        } else if (codec.startsWith("av01")) {
            return "video/av01";
        } else if (codec.startsWith("mp4a")) {
            return "audio/mp4a-latm";
        } else if (codec.startsWith("ec-3")) {
            return "audio/eac3";
        } else if (codec.startsWith("ac-3")) {
            return "audio/ac3";
        } else if (codec.startsWith("opus")) {
            return "audio/opus";
        } else if (codec.startsWith("wvtt")) {
            return "text/vtt";
        } else if (codec.startsWith("stpp")) {
            return "application/ttml+xml";
        }
        return null;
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
