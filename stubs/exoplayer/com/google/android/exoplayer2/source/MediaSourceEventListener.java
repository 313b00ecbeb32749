// Stand-in for the ExoPlayer fork's unobfuscated MediaSourceEventListener: only its LoadEventInfo and
// MediaLoadData types, which the obfuscated `n.b` and `n.c` extend.
package com.google.android.exoplayer2.source;

public interface MediaSourceEventListener {

    class LoadEventInfo {
    }

    class MediaLoadData {
    }
}
