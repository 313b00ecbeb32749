// Stand-in for the ExoPlayer 2.11.5 fork's ParserException
// (`com.google.android.exoplayer2.StreaksParserException`): data that could not be parsed.
package com.google.android.exoplayer2;

import java.io.IOException;

public class StreaksParserException extends IOException {

    public StreaksParserException(String message) {
        super(message);
    }

    public StreaksParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
