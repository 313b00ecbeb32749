package jp.melrovio.streaksplayer.model;

import android.graphics.Bitmap;

/**
 * Represents one thumbnail cue. The tile layout (crwhi) has the format
 * <p>
 * columns,rows,width,height[,interval]
 * <p>
 * Each cue has start- and end-times to identify related metadata
 */
public class STRThumbnailCue {

    /**
     * An unspecified cue dimension.
     */
    public static final int UNSET = 0;

    /**
     * file name description
     */
    public final CharSequence fileName;

    /**
     * tile layout description
     */
    public final CharSequence crwhi;

    /**
     * The cue's start time.
     */
    public final long startTime;

    /**
     * The cue's end time.
     */
    public final long endTime;

    /**
     * Base URL for thumbnails
     */
    public final String baseUrl;

    /**
     * number of rows
     */
    public final int rows;

    /***
     * number of columns
     */
    public final int columns;

    /***
     * width of indivitual thumbnail
     */
    public final int thumbnailWidth;

    /***
     * height of indivitual thumbnail
     */
    public final int thumbnailHeight;

    /***
     * time duration between consequtive thumbnails
     */
    public final float interval;

    /***
     * thumbnail image corresponding to this time stamp
     */
    public Bitmap bitmap;

    /**
     * Delegates with no bitmap. The tile layout is still parsed.
     */
    public STRThumbnailCue(String baseUrl, CharSequence fileName, CharSequence crwhi,
                           long startTime, long endTime) {
        this(baseUrl, fileName, crwhi, null, startTime, endTime);
    }

    /**
     * Parses the tile layout to fill in the grid and thumbnail dimensions.
     */
    public STRThumbnailCue(String baseUrl, CharSequence fileName, CharSequence crwhi,
                           Bitmap bitmap, long startTime, long endTime) {
        this.fileName = fileName;
        this.crwhi = crwhi;
        this.startTime = startTime;
        this.endTime = endTime;
        this.bitmap = bitmap;
        this.baseUrl = baseUrl;

        // parse the standard syntax and derive values
        String[] constituents = crwhi != null ? crwhi.toString().split(",") : null;

        // Needs at least four comma-separated parts. For example, "5,4,160,90,10" gives 5 columns,
        // 4 rows, 160x90 thumbnails and interval 10.0, while "5,4,160,90" gives the same grid with
        // interval 0. Fewer parts leave every value at 0.
        if (constituents != null && constituents.length >= 4) {
            // Parts are not trimmed, so " 4" or any non-numeric part makes valueOf throw
            // NumberFormatException. The exception propagates out of the constructor.
            try {
                columns = Integer.valueOf(constituents[0]);
                rows = Integer.valueOf(constituents[1]);
                thumbnailWidth = Integer.valueOf(constituents[2]);
                thumbnailHeight = Integer.valueOf(constituents[3]);
                // The interval is read only with exactly five parts. Six or more parts still parse
                // the first four, but the interval stays 0.
                if (constituents.length == 5) {
                    interval = Float.valueOf(constituents[4]);
                } else {
                    interval = 0f;
                }
            } catch (NumberFormatException e) {
                throw e;
            }
        } else {
            columns = rows = thumbnailHeight = thumbnailWidth = 0;
            interval = 0f;
        }
    }

    @Override
    public String toString() {
        return "STRThumbnailCue{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", baseUrl='" + baseUrl + '\'' +
                ", fileName=" + fileName +
                ", crwhi=" + crwhi +
                ", rows=" + rows +
                ", columns=" + columns +
                ", thumbnailWidth=" + thumbnailWidth +
                ", thumbnailHeight=" + thumbnailHeight +
                ", interval=" + interval +
                ", bitmap=" + bitmap +
                '}';
    }

    /**
     * Builder for {@link STRThumbnailCue}s.
     */
    public static class Builder {

        private static final String TAG = "ThumbnailCueBuilder";

        private long startTime;
        private long endTime;
        private String baseUrl;
        private CharSequence fileName;
        private CharSequence crwhi;

        public Builder() {
            reset();
        }

        /**
         * Builds and returns the {@link STRThumbnailCue}.
         */
        public STRThumbnailCue build() {
            // Cues built here always have a null bitmap. The layout is parsed during construction,
            // so a malformed layout throws from build().
            return new STRThumbnailCue(baseUrl, fileName, crwhi, startTime, endTime);
        }

        /**
         * Resets the state of the builder.
         */
        public void reset() {
            // baseUrl is not cleared, so it carries over to every cue built after a reset.
            startTime = 0;
            endTime = 0;
            fileName = null;
            crwhi = null;
        }

        /**
         * Sets the base URL of the thumbnails.
         *
         * @param baseUrl the base URL of the thumbnails
         * @return the builder
         */
        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /**
         * Sets the tile layout of thumbnail image
         *
         * @param crwhi specifies the layout of cue image
         * @return the builder
         */
        public Builder setCrwhi(String crwhi) {
            this.crwhi = crwhi;
            return this;
        }

        /**
         * Sets the cue's end time.
         *
         * @param endTimeUs The cue's end time.
         * @return The builder.
         */
        public Builder setEndTime(long endTimeUs) {
            this.endTime = endTimeUs;
            return this;
        }

        /**
         * Sets the cue's start time.
         *
         * @param startTimeUs The cue's start time.
         * @return The builder.
         */
        public Builder setFileName(long startTimeUs) {
            this.startTime = startTimeUs;
            return this;
        }

        /**
         * Sets the cue's file name.
         *
         * @param fileName The cue's file name.
         * @return The builder.
         */
        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }
    }
}
