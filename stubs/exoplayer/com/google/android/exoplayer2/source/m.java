// Stand-in for the ExoPlayer fork's MediaSource: loads its manifest and reports a timeline and track
// groups (or an error) to the player on the player's handler.
package com.google.android.exoplayer2.source;

import android.os.Handler;

public interface m {

    /** Starts preparing; the listener is called on the handler's thread. */
    void prepareSource(Handler handler, n listener);

    /** Stops loading; no more calls to the listener. */
    void releaseSource();
}
