/*
 * Shows WebVTT caption cues over the video inside a frame layout whose text style and padding are
 * fixed at construction. onTimeChanged looks up the cues for the current position and passes them
 * to renderCues. renderCues hands them to one reused CueUpdater and posts it on the handler, so
 * all view work runs on that handler's looper. Each run re-centers the frame in the parent's
 * drawing area when the frame size, the parent size or the bottom offset changed since the last
 * run, then shows the cues. onLayout and applyLayoutSize write the frame size that the next run
 * centers.
 */
package jp.melrovio.streaksplayer.subtitle.inner;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

import jp.melrovio.streaksplayer.R;
import jp.melrovio.streaksplayer.model.STRCue;
import jp.melrovio.streaksplayer.subtitle.STRCaptionStyleCompat;
import jp.melrovio.streaksplayer.subtitle.STRWebvttSubtitle;

/**
 * STRCaptionStyleCompat を使った表示。
 */
public class STRCaptionView extends BaseSubtitle {

	/**
	 * One runnable serves every post, and each renderCues call overwrites its cues and position.
	 * If several posts are still queued, each of them renders the latest values.
	 */
	private CueUpdater cueUpdater;

	/**
	 * Fixed caption look: white text, transparent backgrounds, a black drop-shadow edge. The same
	 * dimen offset pads all four sides. initialized is set last, so it turns true only after style
	 * and padding are applied.
	 */
	public STRCaptionView(ViewGroup parentView) {
		super(parentView);
		captionView.setStyle(new STRCaptionStyleCompat(
				Color.WHITE,
				Color.TRANSPARENT, Color.TRANSPARENT, STRCaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Color.BLACK,
				Typeface.DEFAULT));

		// padding
		Resources resources = parentView.getContext().getResources();
		int offset = resources.getDimensionPixelOffset(R.dimen.streaks_text_subtitle_offset);
		captionView.setPadding(offset, offset, offset, offset);

		initialized.set(true);
	}

	/**
	 * キューを描画します。
	 *
	 * @param cues     現在の時間のキュー
	 * @param position 現在の再生時間
	 */
	@Override
	void renderCues(List<STRCue> cues, long position) {
		// Without a handler there is nowhere to post, so the cues for this call are dropped
		// without notice.
		if (handler == null) {
			return;
		}
		if (cueUpdater == null) {
			cueUpdater = new CueUpdater();
		}
		cueUpdater.setCues(cues);
		cueUpdater.setPosition(position);
		handler.post(cueUpdater);
	}


	/**
	 * The last* fields start at 0, so the first run with any nonzero size or offset always
	 * repositions the frame. After that, a run repositions only when one of the five values
	 * changes.
	 */
	private class CueUpdater implements Runnable {

		private List<STRCue> cues;

		private long position;

		private Rect drawingRect;

		private int lastHeight;

		private int lastWidth;

		private int lastParentWidth;

		private int lastParentHeight;

		private int lastBottomOffset;

		public void setPosition(long position) {
			this.position = position;
		}

		public void setCues(List<STRCue> cues) {
			this.cues = cues;
		}

		@Override
		public void run() {
			if (captionView == null || parentView == null || frameLayout == null) {
				return;
			}

			// The rect is allocated once and refilled by getDrawingRect on every run.
			if (drawingRect == null) {
				drawingRect = new Rect();
			}

			// キャプション枠の位置を親ビューの描画領域に合わせるため現在の描画領域を取得
			parentView.getDrawingRect(drawingRect);

			// These are the sizes requested in the layout params, as set by onLayout or
			// applyLayoutSize, not the measured size of the frame.
			int height = frameLayout.getLayoutParams().height;
			int width = frameLayout.getLayoutParams().width;
			int parentWidth = drawingRect.right - drawingRect.left;
			int parentHeight = drawingRect.bottom - drawingRect.top;
			int bottomOffset = STRCaptionView.this.bottomOffset;

			if ((lastHeight != height) || (lastWidth != width) || (lastParentWidth != parentWidth)
					|| (lastParentHeight != parentHeight) || (lastBottomOffset != bottomOffset)) {
				String message = "[CAPTION] 字幕領域サイズ変更 [" + lastWidth + ":" + lastHeight + "] -> [" + width + ":" + height
						+ "] parent:[" + lastParentWidth + ":" + lastParentHeight + "] -> [" + parentWidth + ":" + parentHeight
						+ "], bottomOffset " + lastBottomOffset + " -> " + bottomOffset;

				lastHeight = height;
				lastWidth = width;
				lastParentWidth = parentWidth;
				lastParentHeight = parentHeight;
				lastBottomOffset = bottomOffset;

				// Centering example: a 1920x1080 parent with a 1440x1080 frame gives left
				// (1920-1440)/2 = 240 and top 0. Integer division drops the half pixel when the
				// difference is odd.
				int left = (parentWidth - width) / 2;
				int top = (parentHeight - height) / 2;

				message = "[CAPTION] 字幕領域座標移動 left:" + left + ", top:" + top;

				// The params are changed in place, so requestLayout is what makes the new margins
				// take effect. bottomOffset is applied as the bottom margin together with the
				// centering margins.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
				params.leftMargin = left;
				params.topMargin = top;
				params.bottomMargin = bottomOffset;
				frameLayout.requestLayout();
			}

			// The cues are set on every run, even when the geometry did not change.
			captionView.setCues(cues);
		}
	}


	/**
	 * Replacing the subtitle does not redraw anything; the new cues appear on the next
	 * onTimeChanged.
	 */
	public void setSubtitle(STRWebvttSubtitle webvttSubtitle) {
		this.webvttSubtitle = webvttSubtitle;
	}


	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// While disabled, layout passes are ignored and the frame keeps its previous size.
		if (!enabled) {
			return;
		}

		// Only a changed layout copies the video view's current size into the frame params. The
		// new size is picked up by CueUpdater's size comparison on its next run. needsLayout is
		// raised here and cleared again by onTimeChanged.
		if (changed && frameLayout != null && videoView != null) {
			ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
			if (layoutParams == null) {
				return;
			}

			String message = "[CAPTION] 字幕レイアウト更新 [" + layoutParams.width + ", " + layoutParams.height + "] -> [" + videoView.getWidth()
					+ ":" + videoView.getHeight() + "]";

			layoutParams.width = videoView.getWidth();
			layoutParams.height = videoView.getHeight();
			needsLayout = true;
		}
	}


	@Override
	public void applyLayoutSize(int width, int height) {
		// The cast requires the frame to sit in a RelativeLayout. Calling setLayoutParams, rather
		// than only changing the fields, triggers a new layout. The bottom margin is refreshed
		// from the current bottomOffset.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
		layoutParams.height = height;
		layoutParams.width = width;
		layoutParams.bottomMargin = bottomOffset;
		frameLayout.setLayoutParams(layoutParams);
	}


	@Override
	void onTimeChanged(long currentPosition) {
		// With no subtitle set, nothing is rendered and lastPosition keeps its old value.
		if (webvttSubtitle == null) {
			return;
		}

		String message = "[CAPTION] 字幕アップデート " + currentPosition;

		// The lookup uses the position multiplied by 1000, so 5000 becomes 5,000,000. renderCues
		// and lastPosition get the unscaled value.
		renderCues(webvttSubtitle.getCues(currentPosition * 1000), currentPosition);
		this.lastPosition = currentPosition;
		needsLayout = false;
	}
}
