// Stand-in for the ExoPlayer fork's TrackSelectionArray: one selection (or null) per renderer.
package com.google.android.exoplayer2.trackselection;

public final class g {
    /** Length. */
    public final int a;
    private final f[] selections;

    public g(f... selections) {
        this.selections = selections;
        this.a = selections.length;
    }

    /** The selection of a renderer, or null. */
    public f a(int index) {
        return selections[index];
    }
}
