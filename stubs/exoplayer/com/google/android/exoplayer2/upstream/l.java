// Stand-in for the obfuscated ExoPlayer 2.11.5 fork's DefaultDataSourceFactory (`upstream.l`).
// Its data sources pick the source by the URI's scheme when opened: none or "file" reads the file
// (StreaksFileDataSource), anything else goes to the given HTTP factory's source. `a(cacheKey)` is
// an addition of the fork for offline playback; the stand-in keeps the key but has no cache.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.IOException;

public class l implements f.a {

    private final f.a baseFactory;
    @Nullable
    private String cacheKey;

    public l(@Nullable Context context, f.a baseFactory) {
        this.baseFactory = baseFactory;
    }

    /** Sets the cache key of the offline asset (kept only: the stand-in has no cache). */
    public void a(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    @Override
    public f a() {
        return new SchemeDataSource(baseFactory);
    }

    /** Opens files directly and everything else through the base factory's source. */
    private static final class SchemeDataSource implements f {
        private final f.a baseFactory;
        @Nullable
        private f opened;

        SchemeDataSource(f.a baseFactory) {
            this.baseFactory = baseFactory;
        }

        @Override
        public long open(h dataSpec) throws IOException {
            String scheme = dataSpec.a_4.getScheme();
            opened = scheme == null || "file".equals(scheme) ? new StreaksFileDataSource() : baseFactory.a();
            return opened.open(dataSpec);
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            if (opened == null) {
                throw new IOException("not open");
            }
            return opened.read(buffer, offset, readLength);
        }

        @Nullable
        @Override
        public Uri getUri() {
            return opened == null ? null : opened.getUri();
        }

        @Override
        public void close() throws IOException {
            if (opened != null) {
                try {
                    opened.close();
                } finally {
                    opened = null;
                }
            }
        }
    }
}
