// Stand-in for the ExoPlayer fork's HLS playlist tracker helper: the first segment of an old playlist
// that a newer one still holds.
package com.google.android.exoplayer2.source.hls.playlist;

public final class b {
    private b() {}

    /** The old playlist's segment with the new playlist's first media sequence, or null. */
    public static e.a a(e oldPlaylist, e newPlaylist) {
        long offset = newPlaylist.i - oldPlaylist.i;
        if (offset < 0 || offset >= oldPlaylist.o.size()) {
            return null;
        }
        return oldPlaylist.o.get((int) offset);
    }
}
