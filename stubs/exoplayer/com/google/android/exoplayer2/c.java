// Stand-in for the ExoPlayer fork's BasePlayer.
package com.google.android.exoplayer2;

public abstract class c implements t {
}
