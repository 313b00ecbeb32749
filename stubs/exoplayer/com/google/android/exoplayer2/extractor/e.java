// Stand-in for the ExoPlayer fork's DefaultExtractorsFactory: a constructor argument only.
package com.google.android.exoplayer2.extractor;

public final class e {
    public e() {}
}
