// Stand-in for the ExoPlayer fork's HlsManifest: the window's manifest for HLS, holding the media
// playlist (`b`).
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.source.hls.playlist.e;

public final class g {
    /** Media playlist. */
    public final e b;

    public g(e mediaPlaylist) {
        this.b = mediaPlaylist;
    }
}
