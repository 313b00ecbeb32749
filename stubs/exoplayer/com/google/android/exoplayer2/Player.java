// Stand-in for the ExoPlayer fork's unobfuscated Player interface: only the playback-state constants.
package com.google.android.exoplayer2;

public interface Player {
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
}
