// Stand-in for the ExoPlayer fork's ExoPlayer interface (a Player).
package com.google.android.exoplayer2;

public interface i extends t {
}
