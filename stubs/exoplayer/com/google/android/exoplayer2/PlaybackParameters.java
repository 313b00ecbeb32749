// Stand-in for the ExoPlayer fork's unobfuscated PlaybackParameters (speed and pitch); `s` extends it.
package com.google.android.exoplayer2;

public class PlaybackParameters {
    /** Speed. */
    public final float b;
    /** Pitch. */
    public final float c;

    public PlaybackParameters(float speed, float pitch) {
        this.b = speed;
        this.c = pitch;
    }
}
