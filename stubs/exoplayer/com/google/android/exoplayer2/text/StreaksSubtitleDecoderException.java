// Stand-in for the ExoPlayer 2.11.5 fork's SubtitleDecoderException
// (`text.StreaksSubtitleDecoderException`): a checked exception that is not an IOException.
package com.google.android.exoplayer2.text;

public class StreaksSubtitleDecoderException extends Exception {

    public StreaksSubtitleDecoderException(String message) {
        super(message);
    }

    public StreaksSubtitleDecoderException(Throwable cause) {
        super(cause);
    }
}
