// Stand-in for the ExoPlayer fork's HlsManifest: the window's manifest for HLS, holding the media
// playlist (`b`).
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.e;

public final class g {
    /** Master playlist, or null when the URL is a media playlist. */
    public final HlsMasterPlaylist masterPlaylist;
    /** Media playlist. */
    public final e b;

    public g(HlsMasterPlaylist masterPlaylist, e mediaPlaylist) {
        this.masterPlaylist = masterPlaylist;
        this.b = mediaPlaylist;
    }
}
