// Stand-in for the ExoPlayer fork's MediaSourceEventListener (obfuscated), with LoadEventInfo (`n.b`)
// and MediaLoadData (`n.c`). The stand-in's media sources report to the player through it.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.b0;
import com.google.android.exoplayer2.text.webvtt.WebvttParser;

import java.io.IOException;
import java.util.List;

public interface n {

    /** LoadEventInfo. */
    class b extends MediaSourceEventListener.LoadEventInfo {
        /** The loaded URI. */
        public final Uri b;

        public b(Uri uri) {
            this.b = uri;
        }
    }

    /** MediaLoadData. */
    class c extends MediaSourceEventListener.MediaLoadData {
    }

    /** The source has a (new) timeline and its track groups. */
    void onSourceInfoRefreshed(b0 timeline, x trackGroups);

    /** The source cannot be loaded. */
    void onSourceError(IOException error);

    void onLoadCompleted(b loadEventInfo, c mediaLoadData);

    void onLoadError(b loadEventInfo, c mediaLoadData, IOException error, boolean wasCanceled);

    /** A key request for the source's content failed. */
    default void onDrmError(Exception error) {
    }

    /** The cues of a text track (by its format id), once its segments are loaded. */
    default void onTextCues(String formatId, List<WebvttParser.TimedCue> cues) {
    }
}
