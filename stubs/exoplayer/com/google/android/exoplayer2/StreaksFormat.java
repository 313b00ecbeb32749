// Stand-in for the ExoPlayer fork's Format: the fields the callers read.
package com.google.android.exoplayer2;

/**
 * Holds only these fields; ExoPlayer's Format also carries others, such as drmInitData, metadata
 * and pixelWidthHeightRatio, which this stub lacks.
 */
public final class StreaksFormat {
    public final String id;
    public final String label;
    public final int selectionFlags;
    public final int roleFlags;
    public final String codecs;
    /** -1 if unknown. */
    public final int bitrate;
    public final String sampleMimeType;
    public final String language;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int channelCount;
    public final int sampleRate;

    public StreaksFormat(String id, String label, String sampleMimeType, String codecs, int bitrate,
            int width, int height, float frameRate, int channelCount, int sampleRate, String language,
            int selectionFlags, int roleFlags) {
        this.id = id;
        this.label = label;
        this.sampleMimeType = sampleMimeType;
        this.codecs = codecs;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.language = language;
        this.selectionFlags = selectionFlags;
        this.roleFlags = roleFlags;
    }
}
