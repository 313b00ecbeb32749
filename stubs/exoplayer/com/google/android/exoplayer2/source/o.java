// Stand-in for the ExoPlayer fork's MediaSourceFactory.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.drm.d;

public interface o {
    int[] getSupportedTypes();

    o setDrmSessionManager(d<?> drmSessionManager);

    m createMediaSource(Uri uri);
}
