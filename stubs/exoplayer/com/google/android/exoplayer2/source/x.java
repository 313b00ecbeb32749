// Stand-in for the ExoPlayer fork's TrackGroupArray: length `b` and `a(int)`.
package com.google.android.exoplayer2.source;

public final class x {
    public static final x EMPTY = new x();

    /** Length. */
    public final int b;
    private final w[] groups;

    public x(w... groups) {
        this.groups = groups;
        this.b = groups.length;
    }

    public w a(int index) {
        return groups[index];
    }
}
