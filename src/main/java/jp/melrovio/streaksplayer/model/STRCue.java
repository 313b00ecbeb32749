package jp.melrovio.streaksplayer.model;

import android.graphics.Bitmap;
import android.text.Layout;

import com.google.android.exoplayer2.text.b;

/**
 * 字幕の表示単位 (a text or a bitmap cue). An unset float value is -Float.MAX_VALUE and an unset
 * int value is Integer.MIN_VALUE. It extends the fork's Cue, whose text field holds the cue text
 * (null for a bitmap cue), so one subtitle view draws both kinds.
 */
public class STRCue extends b {

    /** The alignment of the text within its box, or null. */
    public final Layout.Alignment textAlignment;

    /**
     * The bitmap, or null for a text cue. Not final: image subtitles load and drop it later.
     */
    public Bitmap bitmap;

    public final float line;

    public final int lineType;

    public final int lineAnchor;

    public final float position;

    public final int positionAnchor;

    /** The width of the cue box, as a fraction of the viewport width. */
    public final float size;

    /** The height of the bitmap, as a fraction of the viewport height. */
    public final float bitmapHeight;

    public final int vertical;

    /**
     * Creates a bitmap cue.
     */
    public STRCue(
            Bitmap bitmap,
            float line,
            int lineType,
            float position,
            int positionAnchor,
            float size,
            float bitmapHeight,
            int verticalType) {
        this(null, null, bitmap, line, lineType, /* lineAnchor= */ Integer.MIN_VALUE, position, positionAnchor,
                size, bitmapHeight, verticalType);
    }

    /**
     * Creates a text cue.
     */
    public STRCue(
            CharSequence text,
            Layout.Alignment textAlignment,
            float line,
            int lineType,
            int lineAnchor,
            float position,
            int positionAnchor,
            float size,
            int verticalType) {
        this(text, textAlignment, null, line, lineType, lineAnchor, position, positionAnchor,
                size, /* bitmapHeight= */ -Float.MAX_VALUE, verticalType);
    }

    private STRCue(
            CharSequence text,
            Layout.Alignment textAlignment,
            Bitmap bitmap,
            float line,
            int lineType,
            int lineAnchor,
            float position,
            int positionAnchor,
            float size,
            float bitmapHeight,
            int verticalType) {
        super(text);
        this.textAlignment = textAlignment;
        this.bitmap = bitmap;
        this.line = line;
        this.lineType = lineType;
        this.lineAnchor = lineAnchor;
        this.position = position;
        this.positionAnchor = positionAnchor;
        this.size = size;
        this.bitmapHeight = bitmapHeight;
        this.vertical = verticalType;
    }
}
