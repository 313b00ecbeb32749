// Stand-in for the ExoPlayer fork's obfuscated PlaybackParameters (speed b, pitch c).
package com.google.android.exoplayer2;

public class s extends PlaybackParameters {
    public s(float speed, float pitch) {
        super(speed, pitch);
    }
}
