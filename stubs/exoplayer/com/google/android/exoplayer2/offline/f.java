// Stand-in for the obfuscated ExoPlayer 2.11.5 fork's StreamKey (`offline.f`): period `a`,
// group `b` and track `c` of one selected stream.
package com.google.android.exoplayer2.offline;

public final class f {

    public final int a;
    public final int b;
    public final int c;

    public f(int periodIndex, int groupIndex, int trackIndex) {
        this.a = periodIndex;
        this.b = groupIndex;
        this.c = trackIndex;
    }
}
