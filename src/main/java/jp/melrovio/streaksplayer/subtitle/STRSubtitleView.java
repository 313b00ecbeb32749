package jp.melrovio.streaksplayer.subtitle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.accessibility.CaptioningManager;

import com.google.android.exoplayer2.text.b;

import java.util.Collections;
import java.util.List;

import jp.melrovio.streaksplayer.model.STRCue;

/**
 * Draws subtitle cues over the video, as ExoPlayer's SubtitleView does: the session's in-stream
 * cues, and the text and image cues of the side-loaded subtitles (STRCue extends the fork's cue).
 * Text cues stack upwards from the bottom padding line, unless a cue sets a fractional line; a
 * bitmap cue fills the box that its position, line, size and bitmap height give as fractions of
 * the view.
 */
public class STRSubtitleView extends View {

    private static final float DEFAULT_TEXT_SIZE_FRACTION = 0.0533f;
    private static final float DEFAULT_BOTTOM_PADDING_FRACTION = 0.08f;
    private static final float DIMEN_UNSET = -Float.MAX_VALUE;
    private static final int LINE_TYPE_FRACTION = 0;
    private static final int ANCHOR_TYPE_MIDDLE = 1;
    private static final int ANCHOR_TYPE_END = 2;

    private static final int TEXT_SIZE_FRACTIONAL = 0;
    private static final int TEXT_SIZE_FRACTIONAL_IGNORE_PADDING = 1;
    private static final int TEXT_SIZE_ABSOLUTE = 2;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private List<? extends b> cues = Collections.emptyList();
    private STRCaptionStyleCompat style = STRCaptionStyleCompat.DEFAULT;
    private int textSizeType = TEXT_SIZE_FRACTIONAL;
    private float textSize = DEFAULT_TEXT_SIZE_FRACTION;
    private boolean applyEmbeddedStyles = true;
    private boolean applyEmbeddedFontSizes = true;
    private float bottomPaddingFraction = DEFAULT_BOTTOM_PADDING_FRACTION;

    public STRSubtitleView(Context context) {
        this(context, null);
    }

    public STRSubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows these cues in place of the previous ones; null or empty shows none. */
    public void setCues(List<? extends b> cues) {
        this.cues = cues != null ? cues : Collections.<b>emptyList();
        invalidate();
    }

    public void setStyle(STRCaptionStyleCompat style) {
        this.style = style;
        invalidate();
    }

    /** A fixed text size in the given TypedValue unit. */
    public void setFixedTextSize(int unit, float size) {
        textSizeType = TEXT_SIZE_ABSOLUTE;
        textSize = TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics());
        invalidate();
    }

    /** A text size as a fraction of the view's height inside its padding. */
    public void setFractionalTextSize(float fractionOfHeight) {
        setFractionalTextSize(fractionOfHeight, false);
    }

    /** A text size as a fraction of the view's height, with or without its padding. */
    public void setFractionalTextSize(float fractionOfHeight, boolean ignorePadding) {
        textSizeType = ignorePadding ? TEXT_SIZE_FRACTIONAL_IGNORE_PADDING : TEXT_SIZE_FRACTIONAL;
        textSize = fractionOfHeight;
        invalidate();
    }

    /** Whether the styling spans of the cue text are drawn. */
    public void setApplyEmbeddedStyles(boolean applyEmbeddedStyles) {
        this.applyEmbeddedStyles = applyEmbeddedStyles;
        invalidate();
    }

    /** Whether the size spans of the cue text are drawn. */
    public void setApplyEmbeddedFontSizes(boolean applyEmbeddedFontSizes) {
        this.applyEmbeddedFontSizes = applyEmbeddedFontSizes;
        invalidate();
    }

    /** The space under the lowest text cue, as a fraction of the view's height. */
    public void setBottomPaddingFraction(float bottomPaddingFraction) {
        this.bottomPaddingFraction = bottomPaddingFraction;
        invalidate();
    }

    /** The caption style from the system's caption settings, or DEFAULT when they are off. */
    public void setUserDefaultStyle() {
        CaptioningManager manager = (CaptioningManager) getContext().getSystemService(Context.CAPTIONING_SERVICE);
        setStyle(manager != null && manager.isEnabled()
                ? STRCaptionStyleCompat.createFromCaptionStyle(manager.getUserStyle())
                : STRCaptionStyleCompat.DEFAULT);
    }

    /** The default text size, scaled by the system's caption font scale when captions are on. */
    public void setUserDefaultTextSize() {
        CaptioningManager manager = (CaptioningManager) getContext().getSystemService(Context.CAPTIONING_SERVICE);
        float scale = manager != null && manager.isEnabled() ? manager.getFontScale() : 1f;
        setFractionalTextSize(DEFAULT_TEXT_SIZE_FRACTION * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - getPaddingRight() - left;
        int height = getHeight() - getPaddingBottom() - top;
        if (width <= 0 || height <= 0 || cues.isEmpty()) {
            return;
        }
        float size = textSizeType == TEXT_SIZE_ABSOLUTE ? textSize
                : textSize * (textSizeType == TEXT_SIZE_FRACTIONAL_IGNORE_PADDING ? getHeight() : height);
        float nextBottom = top + height - bottomPaddingFraction * height;
        // The last cue sits lowest, so the list is walked from its end.
        for (int i = cues.size() - 1; i >= 0; i--) {
            b cue = cues.get(i);
            STRCue strCue = cue instanceof STRCue ? (STRCue) cue : null;
            if (strCue != null && strCue.bitmap != null) {
                drawBitmapCue(canvas, strCue, left, top, width, height);
            } else if (!TextUtils.isEmpty(cue.text) && size > 0) {
                StaticLayout layout = layoutText(cue, strCue, width, size);
                float y;
                if (strCue != null && strCue.line != DIMEN_UNSET && strCue.lineType == LINE_TYPE_FRACTION) {
                    y = top + strCue.line * height;
                    if (strCue.lineAnchor == ANCHOR_TYPE_END) {
                        y -= layout.getHeight();
                    } else if (strCue.lineAnchor == ANCHOR_TYPE_MIDDLE) {
                        y -= layout.getHeight() / 2f;
                    }
                } else {
                    y = nextBottom - layout.getHeight();
                    nextBottom = y;
                }
                drawTextCue(canvas, layout, left, y, size);
            }
        }
    }

    private StaticLayout layoutText(b cue, STRCue strCue, int width, float size) {
        CharSequence text = cue.text;
        if (!applyEmbeddedStyles) {
            text = text.toString();
        } else if (!applyEmbeddedFontSizes) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            for (Object span : builder.getSpans(0, builder.length(), AbsoluteSizeSpan.class)) {
                builder.removeSpan(span);
            }
            for (Object span : builder.getSpans(0, builder.length(), RelativeSizeSpan.class)) {
                builder.removeSpan(span);
            }
            text = builder;
        }
        textPaint.setTextSize(size);
        textPaint.setTypeface(style.typeface);
        Layout.Alignment alignment = strCue != null && strCue.textAlignment != null
                ? strCue.textAlignment : Layout.Alignment.ALIGN_CENTER;
        return new StaticLayout(text, textPaint, width, alignment, 1f, 0f, true);
    }

    private void drawTextCue(Canvas canvas, StaticLayout layout, int left, float top, float size) {
        canvas.save();
        canvas.translate(left, top);
        if (Color.alpha(style.windowColor) > 0) {
            paint.setColor(style.windowColor);
            canvas.drawRect(0, 0, layout.getWidth(), layout.getHeight(), paint);
        }
        if (Color.alpha(style.backgroundColor) > 0) {
            paint.setColor(style.backgroundColor);
            float pad = size / 4;
            for (int line = 0; line < layout.getLineCount(); line++) {
                canvas.drawRect(layout.getLineLeft(line) - pad, layout.getLineTop(line),
                        layout.getLineRight(line) + pad, layout.getLineBottom(line), paint);
            }
        }
        float edge = size / 16;
        if (style.edgeType == STRCaptionStyleCompat.EDGE_TYPE_OUTLINE) {
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(edge * 2);
            textPaint.setColor(style.edgeColor);
            layout.draw(canvas);
            textPaint.setStyle(Paint.Style.FILL);
        } else if (style.edgeType == STRCaptionStyleCompat.EDGE_TYPE_DROP_SHADOW) {
            textPaint.setShadowLayer(edge, edge, edge, style.edgeColor);
        } else if (style.edgeType == STRCaptionStyleCompat.EDGE_TYPE_RAISED) {
            textPaint.setShadowLayer(edge, -edge, -edge, style.edgeColor);
        } else if (style.edgeType == STRCaptionStyleCompat.EDGE_TYPE_DEPRESSED) {
            textPaint.setShadowLayer(edge, edge, edge, style.edgeColor);
        }
        textPaint.setColor(style.foregroundColor);
        layout.draw(canvas);
        textPaint.clearShadowLayer();
        canvas.restore();
    }

    private void drawBitmapCue(Canvas canvas, STRCue cue, int left, int top, int width, int height) {
        float w = cue.size != DIMEN_UNSET ? cue.size * width : cue.bitmap.getWidth();
        float h = cue.bitmapHeight != DIMEN_UNSET ? cue.bitmapHeight * height
                : w * cue.bitmap.getHeight() / cue.bitmap.getWidth();
        float x = cue.position != DIMEN_UNSET ? left + cue.position * width : left + (width - w) / 2;
        float y = cue.line != DIMEN_UNSET ? top + cue.line * height : top + height - h;
        rect.set(x, y, x + w, y + h);
        canvas.drawBitmap(cue.bitmap, null, rect, null);
    }
}
