/*
 * Wraps any cause in an IOException subtype, so callers can handle it with other I/O failures.
 */
package jp.melrovio.streaksplayer.vast;

import java.io.IOException;

public class STRAdLoadException extends IOException {
    public STRAdLoadException(int vastCode, Throwable cause) {
        super(cause);
    }

    public STRAdLoadException(Throwable cause) {
        super(cause);
    }
}
