package jp.melrovio.streaksplayer.subtitle;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.accessibility.CaptioningManager;

/**
 * The look of caption text: colours, edge and typeface, as in ExoPlayer's CaptionStyleCompat.
 */
public final class STRCaptionStyleCompat {

    public static final int EDGE_TYPE_NONE = 0;
    public static final int EDGE_TYPE_OUTLINE = 1;
    public static final int EDGE_TYPE_DROP_SHADOW = 2;
    public static final int EDGE_TYPE_RAISED = 3;
    public static final int EDGE_TYPE_DEPRESSED = 4;

    /** White text on a black background, no window, no edge. */
    public static final STRCaptionStyleCompat DEFAULT = new STRCaptionStyleCompat(
            Color.WHITE, Color.BLACK, Color.TRANSPARENT, EDGE_TYPE_NONE, Color.WHITE, null);

    public final int foregroundColor;
    public final int backgroundColor;
    public final int windowColor;
    public final int edgeType;
    public final int edgeColor;
    /** Null for the default typeface. */
    public final Typeface typeface;

    public STRCaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor,
                                 int edgeType, int edgeColor, Typeface typeface) {
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.windowColor = windowColor;
        this.edgeType = edgeType;
        this.edgeColor = edgeColor;
        this.typeface = typeface;
    }

    /** The user's caption style from the system settings; unset values take DEFAULT's. */
    public static STRCaptionStyleCompat createFromCaptionStyle(CaptioningManager.CaptionStyle style) {
        return new STRCaptionStyleCompat(
                style.hasForegroundColor() ? style.foregroundColor : DEFAULT.foregroundColor,
                style.hasBackgroundColor() ? style.backgroundColor : DEFAULT.backgroundColor,
                style.hasWindowColor() ? style.windowColor : DEFAULT.windowColor,
                style.hasEdgeType() ? style.edgeType : DEFAULT.edgeType,
                style.hasEdgeColor() ? style.edgeColor : DEFAULT.edgeColor,
                style.getTypeface());
    }
}
