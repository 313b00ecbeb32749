// Stand-in for the ExoPlayer 2.11.5 fork's UnrecognizedInputFormatException
// (`source.StreaksUnrecognizedInputFormatException`): no extractor could read the stream at uri.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.StreaksParserException;

public class StreaksUnrecognizedInputFormatException extends StreaksParserException {

    public final Uri uri;

    public StreaksUnrecognizedInputFormatException(String message, Uri uri) {
        super(message);
        this.uri = uri;
    }
}
