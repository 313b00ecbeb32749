// Stand-in for the ExoPlayer fork's DefaultSsChunkSource; only its Factory (`a.a_2`) is built.
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.f;

public class a {

    /** Factory. */
    public static class a_2 {
        final f.a dataSourceFactory;

        public a_2(f.a dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }
    }
}
