/*
 * Stores one subtitle cue with a start and end time in microseconds on top of the placement data
 * kept by STRCue, for either text or a bitmap. The three-argument constructor and Builder.reset
 * both use -Float.MAX_VALUE for float placement fields and Integer.MIN_VALUE for int ones as "not
 * set" marks, and isNormalCue and Builder.build test for those exact values. getTimeRange turns
 * the time span into the whole seconds it covers.
 */
package jp.melrovio.streaksplayer.model;

import android.graphics.Bitmap;
import android.text.Layout;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 字幕情報を持つクラス
 */
public class STRWebvttCue extends STRCue {
    /** The start time of the cue in microseconds. */
    public final long startTime;

    /** The end time of the cue in microseconds. */
    public final long endTime;

    public static final String TAG = STRWebvttCue.class.getName();

    /**
     * Creates a cue that displays the given bitmap.
     *
     * @param startTime The start time of the cue in microseconds.
     * @param endTime The end time of the cue in microseconds.
     * @param bitmap The bitmap to display as a cue.
     */
    public STRWebvttCue(
            long startTime,
            long endTime,
            Bitmap bitmap,
            float line,
            int lineType,
            float position,
            int positionAnchor,
            float size,
            float bitmapHeight,
            int verticalType) {
        // The bitmap form passes no text, alignment or line anchor to STRCue and adds bitmapHeight
        // instead; the times are not passed to STRCue and live only in this class's fields.
        super(
                bitmap,
                line,
                lineType,
                position,
                positionAnchor,
                size,
                bitmapHeight,
                verticalType);
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public STRWebvttCue(
            long startTime,
            long endTime,
            CharSequence text,
            Layout.Alignment textAlignment,
            float line,
            int lineType,
            int lineAnchor,
            float position,
            int positionAnchor,
            float size,
            int verticalType) {
        super(
                text,
                textAlignment,
                line,
                lineType,
                lineAnchor,
                position,
                positionAnchor,
                size,
                verticalType);
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * @param text The cue text.
     */
    public STRWebvttCue(CharSequence text) {
        // Both times become 0, so getTimeRange on such a cue returns an empty list.
        this(0, 0, text);
    }

    /**
     * @param startTime The start time in microseconds.
     * @param endTime The end time in microseconds.
     * @param text The cue text.
     */
    public STRWebvttCue(long startTime, long endTime, CharSequence text) {
        // Placement defaults are -Float.MAX_VALUE for float fields and Integer.MIN_VALUE for int
        // fields. isNormalCue and Builder.build compare against these exact values.
        this(
                startTime,
                endTime,
                /* text= */ text,
                /* textAlignment= */ null,
                /* line= */ -Float.MAX_VALUE,
                /* lineType= */ Integer.MIN_VALUE,
                /* lineAnchor= */ Integer.MIN_VALUE,
                /* position= */ -Float.MAX_VALUE,
                /* positionAnchor= */ Integer.MIN_VALUE,
                /* size= */ -Float.MAX_VALUE,
                /* verticalType= */ Integer.MIN_VALUE);
    }

    /**
     * Lists every whole second the cue touches, from floor(start) up to but not including
     * ceil(end). Example: start 1,500,000 us and end 3,200,000 us give 1.5 and 3.2 seconds, so
     * index runs from 1 to below 4 and the list is [1, 2, 3].
     */
    public List<Integer> getTimeRange() {
        List<Integer> seconds = new ArrayList<>();
        int index = (int) Math.floor(startTime / 1000.0 / 1000.0);
        int end = (int) Math.ceil(endTime / 1000.0 / 1000.0);
        // When ceil(end) is not above floor(start), for instance both times 2,000,000 us or an end
        // before the start, the loop never runs and the list is empty.
        while (index < end) {
            seconds.add(index++);
        }
        return seconds;
    }

    /**
     * True only when both line and position still hold -Float.MAX_VALUE; anchors, size, alignment
     * and vertical are not looked at, so a cue with only a size set still counts.
     */
    public boolean isNormalCue() {

        if (line == -Float.MAX_VALUE && position == -Float.MAX_VALUE) {
            return true;
        } else {
            return false;
        }
    }

    public String toString() {
        return "STRWebvttCue{startTime=" + this.startTime + ", endTime=" + this.endTime + ", text=" + this.text + ", textAlignment=" + this.textAlignment + ", line=" + this.line + ", lineType=" + this.lineType + ", lineAnchor=" + this.lineAnchor + ", position=" + this.position + ", positionAnchor=" + this.positionAnchor + ", size=" + this.size + ", vertical=" + this.vertical + '}';
    }

    /**
     * Builds text cues only: it has no bitmap field and always uses the text constructor.
     */
    public static class Builder {
        private static final String TAG = "WebvttCueBuilder";
        private long startTime;
        private long endTime;
        private SpannableStringBuilder text;
        private Layout.Alignment textAlignment;
        private float line;
        private int lineType;
        private int lineAnchor;
        private float position;
        private int positionAnchor;
        private float width;
        private int vertical;

        public Builder() {
            this.reset();
        }

        public STRWebvttCue build() {
            // Only a cue with a set position but no anchor gets one derived, e.g. position 50 with
            // ALIGN_CENTER yields anchor 1; an explicit anchor is never overwritten. The derived
            // value is written into the builder itself, so it stays for later builds until reset
            // or setPositionAnchor changes it.
            if (this.position != -Float.MAX_VALUE && this.positionAnchor == Integer.MIN_VALUE) {
                this.derivePositionAnchorFromAlignment();
            }

            // width goes into the size slot of the text constructor.
            return new STRWebvttCue(this.startTime, this.endTime, this.text, this.textAlignment, this.line, this.lineType, this.lineAnchor, this.position, this.positionAnchor, this.width, this.vertical);
        }

        /**
         * Restores the same defaults the three-argument constructor uses. Call it between cues,
         * since no field survives.
         */
        public void reset() {
            this.startTime = 0L;
            this.endTime = 0L;
            this.text = null;
            this.textAlignment = null;
            // Resetting line and position to -Float.MAX_VALUE is what makes a cue built with
            // neither setter count as normal in isNormalCue.
            this.line = -Float.MAX_VALUE;
            this.lineType = Integer.MIN_VALUE;
            this.lineAnchor = Integer.MIN_VALUE;
            this.position = -Float.MAX_VALUE;
            this.positionAnchor = Integer.MIN_VALUE;
            this.width = -Float.MAX_VALUE;
            this.vertical = Integer.MIN_VALUE;
        }

        public Builder setStartTime(long startTimeUs) {
            this.startTime = startTimeUs;
            return this;
        }

        public Builder setEndTime(long endTimeUs) {
            this.endTime = endTimeUs;
            return this;
        }

        public Builder setText(SpannableStringBuilder text) {
            this.text = text;
            return this;
        }

        public Builder setTextAlignment(Layout.Alignment textAlignment) {
            this.textAlignment = textAlignment;
            return this;
        }

        public Builder setLine(float line) {
            this.line = line;
            return this;
        }

        public Builder setLineType(int lineType) {
            this.lineType = lineType;
            return this;
        }

        public Builder setLineAnchor(int lineAnchor) {
            this.lineAnchor = lineAnchor;
            return this;
        }

        public Builder setPosition(float position) {
            this.position = position;
            return this;
        }

        public Builder setPositionAnchor(int positionAnchor) {
            this.positionAnchor = positionAnchor;
            return this;
        }

        public Builder setWidth(float size) {
            this.width = size;
            return this;
        }

        public Builder setVertical(int vertical) {
            this.vertical = vertical;
            return this;
        }

        /**
         * Maps alignment to an anchor: ALIGN_NORMAL gives 0, ALIGN_CENTER 1, ALIGN_OPPOSITE 2, and
         * no alignment gives Integer.MIN_VALUE, which leaves the anchor unset.
         */
        private Builder derivePositionAnchorFromAlignment() {
            if (this.textAlignment == null) {
                this.positionAnchor = Integer.MIN_VALUE;
            } else {
                switch(this.textAlignment) {
                    case ALIGN_CENTER:
                        this.positionAnchor = 1;
                        return this;
                    case ALIGN_OPPOSITE:
                        this.positionAnchor = 2;
                        return this;
                    case ALIGN_NORMAL:
                        this.positionAnchor = 0;
                        return this;
                    // Any other enum value also gets anchor 0, the same as ALIGN_NORMAL.
                    default:
                        String message = "Unrecognized alignment: " + this.textAlignment;
                        this.positionAnchor = 0;
                }
            }

            return this;
        }
    }
}
