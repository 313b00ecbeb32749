package jp.melrovio.streaksplayer.subtitle.inner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.melrovio.streaksplayer.model.STRCue;
import jp.melrovio.streaksplayer.subtitle.ImageSubtitleListener;
import jp.melrovio.streaksplayer.subtitle.STRCaptionStyleCompat;
import jp.melrovio.streaksplayer.subtitle.STRSubtitleView;
import jp.melrovio.streaksplayer.subtitle.STRWebvttSubtitle;

/**
 * Base of the side-loaded subtitles: puts a RelativeLayout over the video view, holding a frame
 * sized to the video with the cue view in it, and turns positions into cue updates.
 * <p>
 * STRCaptionView and ImageSubtitle were written against two versions of this class, with other
 * names for the same members. Both sets are here: paired fields point at the same object (or are
 * set together), and each hook of ImageSubtitle's version calls the one of STRCaptionView's
 * version by default, so an override of either takes effect. This class calls ImageSubtitle's
 * names.
 */
public abstract class BaseSubtitle {

    final ViewGroup parentView;
    /** The view whose size the frame follows: the parent view itself. */
    final View videoView;
    private final RelativeLayout overlay;

    /** The frame in the overlay, sized to the video; also named subtitleLayout. */
    final FrameLayout frameLayout;
    final FrameLayout subtitleLayout;
    /** The view that draws the cues; also named cueView. */
    STRSubtitleView captionView;
    STRSubtitleView cueView;
    /** Main-thread handler; null after destroy, which stops rendering. Also named uiHandler. */
    Handler handler;
    Handler uiHandler;
    /** Positions are turned into cues only once this is true; also named cuesReady. */
    final AtomicBoolean initialized = new AtomicBoolean(false);
    final AtomicBoolean cuesReady = initialized;
    final AtomicBoolean initialBufferingDone = new AtomicBoolean(false);

    /** Whether the frame follows the video view's size; also named layoutSyncEnabled. */
    boolean enabled = true;
    boolean layoutSyncEnabled = true;
    /** Set when the frame's size changed, so the next position redraws; also named layoutChanged. */
    boolean needsLayout;
    boolean layoutChanged;
    /** Space kept under the subtitles (a controller's height), in pixels; no caller sets it yet. */
    int bottomOffset;
    int controllerHeight;

    STRWebvttSubtitle webvttSubtitle;
    STRWebvttSubtitle subtitle;
    /** The last position drawn, in ms; -1 before the first. */
    long lastPosition = -1;

    private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            boolean changed = right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop;
            onLayoutChanged(changed, left, top, right, bottom);
        }
    };

    BaseSubtitle(ViewGroup parentView) {
        this.parentView = parentView;
        this.videoView = parentView;
        Context context = parentView.getContext();
        captionView = cueView = new STRSubtitleView(context);
        frameLayout = subtitleLayout = new FrameLayout(context);
        frameLayout.addView(captionView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay = new RelativeLayout(context);
        overlay.addView(frameLayout, new RelativeLayout.LayoutParams(videoView.getWidth(), videoView.getHeight()));
        parentView.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        handler = uiHandler = new Handler(Looper.getMainLooper());
        videoView.addOnLayoutChangeListener(layoutListener);
    }

    /** The scale mode and the listener are ImageSubtitle's own; it keeps them. */
    BaseSubtitle(ViewGroup parentView, int scaleMode, ImageSubtitleListener listener) {
        this(parentView);
    }

    /** Draws the cues for the position (ms) when it or the frame's size changed. */
    public void updatePosition(long position) {
        if (!initialized.get()) {
            return;
        }
        if (position != lastPosition || needsLayout || layoutChanged) {
            updateCues(position);
        }
    }

    /** Hands the cues to the cue view on the main thread. */
    abstract void renderCues(List<STRCue> cues, long position);

    void updateCues(long position) {
        onTimeChanged(position);
    }

    void onTimeChanged(long position) {
    }

    public void onLayoutChanged(boolean changed, int left, int top, int right, int bottom) {
        onLayout(changed, left, top, right, bottom);
    }

    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public void setLayoutSize(int width, int height) {
        applyLayoutSize(width, height);
    }

    public void applyLayoutSize(int width, int height) {
    }

    /** The video's own size, for scaling images to its aspect ratio. */
    public void setSourceSize(int width, int height) {
        setVideoSize(width, height);
    }

    public void setVideoSize(int width, int height) {
    }

    public void setUseAutoFit(boolean useAutoFit) {
        enabled = layoutSyncEnabled = useAutoFit;
    }

    public void setAutoFit(boolean autoFit) {
        setUseAutoFit(autoFit);
    }

    public void clearCues() {
        renderCues(null, lastPosition);
    }

    /** Clears the cues; the next position is drawn whatever it is. */
    public void reset() {
        clearCues();
        lastPosition = -1;
    }

    /** Removes the overlay and the layout listener; nothing is drawn after this. */
    public void destroy() {
        videoView.removeOnLayoutChangeListener(layoutListener);
        parentView.removeView(overlay);
        handler = uiHandler = null;
        captionView = cueView = null;
    }

    public void setApplyEmbeddedFontSizes(boolean applyEmbeddedFontSizes) {
        captionView.setApplyEmbeddedFontSizes(applyEmbeddedFontSizes);
    }

    public void setApplyEmbeddedStyles(boolean applyEmbeddedStyles) {
        captionView.setApplyEmbeddedStyles(applyEmbeddedStyles);
    }

    public void setBottomPaddingFraction(float bottomPaddingFraction) {
        captionView.setBottomPaddingFraction(bottomPaddingFraction);
    }

    public void setFixedTextSize(int unit, float size) {
        captionView.setFixedTextSize(unit, size);
    }

    public void setFractionalTextSize(float fractionOfHeight) {
        captionView.setFractionalTextSize(fractionOfHeight);
    }

    public void setFractionalTextSize(float fractionOfHeight, boolean ignorePadding) {
        captionView.setFractionalTextSize(fractionOfHeight, ignorePadding);
    }

    public void setStyle(STRCaptionStyleCompat style) {
        captionView.setStyle(style);
    }

    public void setUserDefaultStyle() {
        captionView.setUserDefaultStyle();
    }

    public void setUserDefaultTextSize() {
        captionView.setUserDefaultTextSize();
    }
}
