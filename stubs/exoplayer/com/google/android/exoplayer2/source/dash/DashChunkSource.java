// Stand-in for the ExoPlayer fork's DashChunkSource and its Factory: the stand-in decodes nothing, so a
// chunk source only decides whether a failed segment load ends the stream quietly.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.source.dash.manifest.b;

public interface DashChunkSource {

    /** Whether a failed segment load is skipped (the stream ends) instead of raising the error. */
    boolean onChunkLoadError(boolean isLastSegment, Exception error);

    interface Factory {
        DashChunkSource createDashChunkSource(b manifest, int periodIndex, int adaptationSetIndex);
    }
}
