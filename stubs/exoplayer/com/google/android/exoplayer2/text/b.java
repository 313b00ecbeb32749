// Stand-in for the ExoPlayer fork's Cue: the list element the text output receives.
package com.google.android.exoplayer2.text;

public class b {
    /** The cue text. */
    public final CharSequence text;

    public b(CharSequence text) {
        this.text = text;
    }
}
