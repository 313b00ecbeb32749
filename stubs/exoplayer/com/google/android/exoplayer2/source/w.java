// Stand-in for the ExoPlayer fork's TrackGroup: its length under both names the callers read (`a`,
// `a_4`) and its formats.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.StreaksFormat;

public final class w {
    /** Track count. */
    public final int a;
    /** Track count (the same value). */
    public final int a_4;
    /** Track type of the group (1 audio, 2 video, 3 text). */
    public final int trackType;
    private final StreaksFormat[] formats;

    public w(int trackType, StreaksFormat... formats) {
        this.trackType = trackType;
        this.formats = formats;
        this.a = formats.length;
        this.a_4 = formats.length;
    }

    /** The format of a track. */
    public StreaksFormat a(int index) {
        return formats[index];
    }
}
