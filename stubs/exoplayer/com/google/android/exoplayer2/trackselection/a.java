// Stand-in for the ExoPlayer fork's AdaptiveTrackSelection; only its Factory (`a.d`) is built.
package com.google.android.exoplayer2.trackselection;

public class a {

    /** Factory. Video selections made with it cover every allowed track of the group. */
    public static class d {
        public d() {}
    }
}
