// Stand-in for the ExoPlayer fork's BehindLiveWindowException.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class StreaksBehindLiveWindowException extends IOException {
}
