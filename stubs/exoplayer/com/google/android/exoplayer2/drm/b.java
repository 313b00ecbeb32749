// Stand-in for the ExoPlayer fork's DRM event listener.
package com.google.android.exoplayer2.drm;

public interface b {
    void onDrmKeyLoadFailed(String contentUrl, Exception error);

    void onDrmKeysLoaded(String contentUrl);
}
