// Stand-in for the ExoPlayer fork's ExtractorMediaSource: a progressive source (see `q`).
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.upstream.f;

public final class h extends q {

    /** EventListener. */
    public interface EventListener {
    }

    public h(Uri uri, f.a dataSourceFactory, com.google.android.exoplayer2.extractor.e extractorsFactory,
            Handler eventHandler, EventListener eventListener) {
        super(uri, dataSourceFactory, null);
    }
}
