package jp.melrovio.streaksplayer.subtitle.inner;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import jp.melrovio.streaksplayer.model.STRWebvttCue;

/**
 * An image subtitle cue: its text is the image URL, and its inherited bitmap is the image once
 * loaded (ImageSubtitle loads and drops it).
 */
public class CueConverter extends STRWebvttCue {

    private static final int LINE_TYPE_FRACTION = 0;

    /**
     * A cue that draws the bitmap in a box given as fractions of the subtitle area: its left edge
     * (horizontalPosition), its top edge (verticalPosition), its width and its height. As in
     * ExoPlayer's bitmap Cue, the horizontal values become position and positionAnchor, the
     * vertical one a fractional line. The vertical anchor is always 0 (start, top) at the callers,
     * which is how the view places a bitmap, so it is not stored.
     */
    public CueConverter(long startTime, long endTime, Bitmap bitmap,
                        float horizontalPosition, int horizontalPositionAnchor,
                        float verticalPosition, int verticalPositionAnchor,
                        float width, float height, int verticalType) {
        super(startTime, endTime, bitmap, verticalPosition, LINE_TYPE_FRACTION,
                horizontalPosition, horizontalPositionAnchor, width, height, verticalType);
    }

    private CueConverter(STRWebvttCue cue, String imageUrl) {
        super(cue.startTime, cue.endTime, imageUrl, cue.textAlignment, cue.line, cue.lineType,
                cue.lineAnchor, cue.position, cue.positionAnchor, cue.size, cue.vertical);
    }

    /**
     * The image cue of a parsed cue whose text names an image: a relative name is put after
     * baseURL ("img/1.png" with "http://h/subs/" gives "http://h/subs/img/1.png"); the placement is
     * kept and there is no bitmap yet.
     */
    public static STRWebvttCue convert(STRWebvttCue cue, String baseURL) {
        String path = cue.text != null ? cue.text.toString().trim() : "";
        boolean relative = !TextUtils.isEmpty(baseURL) && !Uri.parse(path).isAbsolute();
        return new CueConverter(cue, relative ? baseURL + path : path);
    }
}
