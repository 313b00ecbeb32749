// Stand-in for the ExoPlayer fork's VideoListener; every callback has an empty default.
package com.google.android.exoplayer2.video;

public interface j {
    default void onRenderedFirstFrame() {}

    default void onSurfaceSizeChanged(int width, int height) {}

    default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}
}
