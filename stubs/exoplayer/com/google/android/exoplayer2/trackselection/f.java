// Stand-in for the ExoPlayer fork's TrackSelection: the selected tracks of one group.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.w;

public interface f {
    w getTrackGroup();

    /** Index in the selection of a track of the group, or -1 if not selected. */
    int indexOf(int indexInTrackGroup);
}
