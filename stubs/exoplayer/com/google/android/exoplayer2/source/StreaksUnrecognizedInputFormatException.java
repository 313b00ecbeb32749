// Stand-in for the ExoPlayer 2.11.5 fork's UnrecognizedInputFormatException
// (`source.StreaksUnrecognizedInputFormatException`): no extractor could read the stream.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.StreaksParserException;

public class StreaksUnrecognizedInputFormatException extends StreaksParserException {

    public StreaksUnrecognizedInputFormatException(String message) {
        super(message);
    }
}
