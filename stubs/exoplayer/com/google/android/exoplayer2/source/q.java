// Stand-in for the ExoPlayer fork's ProgressiveMediaSource and its Factory (`q.a`). It opens the media
// through the factory's data source (an unreachable file is a source error) and, for MP4, reads the
// duration from the movie header; the window is static, with TIME_UNSET when the duration is unknown.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.StreaksFormat;
import com.google.android.exoplayer2.drm.d;
import com.google.android.exoplayer2.upstream.f;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class q extends ManifestMediaSource {

    /** Factory. */
    public static final class a {
        private final f.a dataSourceFactory;
        private d<?> drmSessionManager = d.a();

        public a(f.a dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public a setDrmSessionManager(d<?> drmSessionManager) {
            this.drmSessionManager = drmSessionManager != null ? drmSessionManager : d.a();
            return this;
        }

        public m createMediaSource(Uri uri) {
            return new q(uri, dataSourceFactory, drmSessionManager);
        }
    }

    q(Uri uri, f.a dataSourceFactory, d<?> drmSessionManager) {
        super(uri, dataSourceFactory, drmSessionManager);
    }

    @Override
    protected void startLoading() {
        load(uri, this::readDurationUs, durationUs -> {
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
            // The track type comes from the path's extension, with one track of a blank format,
            // unlike ExoPlayer's progressive source, which learns its tracks by running extractors
            // on the media.
            boolean audioOnly = path.endsWith(".mp3") || path.endsWith(".m4a") || path.endsWith(".aac");
            StreaksFormat format = new StreaksFormat("0", null, null, null, -1, -1, -1, -1f, -1, -1, null, 0, 0);
            x groups = new x(new w(audioOnly ? 1 : 2, format));
            publish(new SinglePeriodTimeline(null, C.TIME_UNSET, durationUs, false, 0, null), groups, false);
        });
    }

    /** The MP4 movie duration in us, TIME_UNSET for other files or when absent. */
    private Long readDurationUs(Uri loadedUri, InputStream inputStream) throws IOException {
        String path = loadedUri.getPath() == null ? "" : loadedUri.getPath().toLowerCase();
        if (!(path.endsWith(".mp4") || path.endsWith(".m4v") || path.endsWith(".m4a") || path.endsWith(".mov"))) {
            return C.TIME_UNSET;
        }
        DataInputStream in = new DataInputStream(inputStream);
        try {
            // Only the MP4 movie header is read for the duration, unlike ExoPlayer's progressive
            // source, which takes the duration from the seek map its extractor builds.
            return findMovieDurationUs(in, Long.MAX_VALUE);
        } catch (EOFException e) {
            return C.TIME_UNSET;
        }
    }

    private static long findMovieDurationUs(DataInputStream in, long bytesLeft) throws IOException {
        while (bytesLeft >= 8) {
            long size = in.readInt() & 0xFFFFFFFFL;
            int type = in.readInt();
            long headerSize = 8;
            if (size == 1) {
                size = in.readLong();
                headerSize = 16;
            } else if (size == 0) {
                size = bytesLeft;
            }
            if (size < headerSize) {
                return C.TIME_UNSET;
            }
            long bodySize = size - headerSize;
            if (type == 0x6D6F6F76) { // moov
                return findMovieDurationUs(in, bodySize);
            } else if (type == 0x6D766864) { // mvhd
                int version = in.readUnsignedByte();
                in.skipBytes(3);
                long timescale;
                long duration;
                if (version == 1) {
                    in.readLong();
                    in.readLong();
                    timescale = in.readInt() & 0xFFFFFFFFL;
                    duration = in.readLong();
                } else {
                    in.readInt();
                    in.readInt();
                    timescale = in.readInt() & 0xFFFFFFFFL;
                    duration = in.readInt() & 0xFFFFFFFFL;
                }
                return timescale == 0 ? C.TIME_UNSET : duration * 1000000L / timescale;
            }
            skipFully(in, bodySize);
            bytesLeft -= size;
        }
        return C.TIME_UNSET;
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() == -1) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
