// Stand-in for the ExoPlayer fork's DefaultHlsExtractorFactory: holds its options.
package com.google.android.exoplayer2.source.hls;

public final class c {
    public final boolean exposeCea608WhenMissingDeclarations;

    public c(int flags, boolean exposeCea608WhenMissingDeclarations) {
        this.exposeCea608WhenMissingDeclarations = exposeCea608WhenMissingDeclarations;
    }
}
