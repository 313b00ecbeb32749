// Stand-in for the ExoPlayer fork's TrackGroupArray: length `b` and `a(int)`; equal when its groups are.
package com.google.android.exoplayer2.source;

import java.util.Arrays;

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

    @Override
    public boolean equals(Object other) {
        return other instanceof x && Arrays.equals(groups, ((x) other).groups);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(groups);
    }
}
