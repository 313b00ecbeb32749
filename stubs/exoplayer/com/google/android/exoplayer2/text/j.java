// Stand-in for the ExoPlayer fork's TextOutput.
package com.google.android.exoplayer2.text;

import java.util.List;

public interface j {
    void onCues(List<b> cues);
}
