package jp.melrovio.streaksplayer.subtitle;

import android.view.ViewGroup;

import jp.melrovio.streaksplayer.subtitle.inner.BaseSubtitle;

/**
 * Base of the side-loaded subtitle controllers: puts a subtitle over the app's video view and
 * draws its cues for the positions the app hands in (for example from
 * ProgressHelper.ProgressHelperListener.onProgress).
 */
public abstract class StreaksSubtitleController {

    BaseSubtitle mSubtitle;
    final ViewGroup mVideoView;
    /** Whether the subtitle follows the video view's size; no caller changes it yet. */
    boolean mUseAutoFit = true;
    STRSubtitleLoader mSubtitleLoader;
    final OnSubtitleParseListener mListener;

    StreaksSubtitleController(ViewGroup videoView, OnSubtitleParseListener listener) {
        mVideoView = videoView;
        mListener = listener;
    }

    /** The mode is the image controller's own; it keeps it. */
    StreaksSubtitleController(ViewGroup videoView, int mode, OnSubtitleParseListener listener) {
        this(videoView, listener);
    }

    /** Draws the cues for the playback position, in ms. */
    public void updatePosition(long positionMs) {
        if (mSubtitle != null) {
            mSubtitle.updatePosition(positionMs);
        }
    }

    /** Stops loading and removes the subtitle from the video view. */
    public void release() {
        if (mSubtitleLoader != null) {
            mSubtitleLoader.cancel();
            mSubtitleLoader = null;
        }
        if (mSubtitle != null) {
            mSubtitle.destroy();
            mSubtitle = null;
        }
    }
}
