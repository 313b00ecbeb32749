// Stand-in for the ExoPlayer fork's RenderersFactory: used as a parameter type only.
package com.google.android.exoplayer2;

public interface y {
}
