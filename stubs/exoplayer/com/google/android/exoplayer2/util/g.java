// Stand-in for the obfuscated ExoPlayer 2.11.5 fork's EventLogger (`util.g`): an analytics
// listener that logs the player's state changes and errors.
package com.google.android.exoplayer2.util;

import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.StreaksExoPlaybackException;
import com.google.android.exoplayer2.trackselection.e;

public class g implements com.google.android.exoplayer2.analytics.b {

    private static final String TAG = "EventLogger";

    public g(@Nullable e trackSelector) {
    }

    @Override
    public void onPlayerStateChanged(a eventTime, boolean playWhenReady, int playbackState) {
        Log.d(TAG, "state [" + playWhenReady + ", " + playbackState + "]");
    }

    @Override
    public void onPlayerError(a eventTime, StreaksExoPlaybackException error) {
        Log.e(TAG, "playerFailed", error);
    }
}
