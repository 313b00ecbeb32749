// Stand-in for the obfuscated ExoPlayer 2.11.5 fork's WebvttParserUtil (`text.webvtt.h`):
// checks the WEBVTT header line (`c`) and parses cue timestamps into microseconds (`b`).
package com.google.android.exoplayer2.text.webvtt;

import com.google.android.exoplayer2.StreaksParserException;
import com.google.android.exoplayer2.util.q;

import java.util.regex.Pattern;

public final class h {

    private static final Pattern HEADER = Pattern.compile("^\uFEFF?WEBVTT((\u0020|\u0009).*)?$");

    private h() {
    }

    /**
     * Reads one line and checks that it is a WEBVTT header; otherwise puts the position back and
     * throws.
     */
    public static void c(q input) throws StreaksParserException {
        int startPosition = input.c();
        String line = input.j();
        if (line == null || !HEADER.matcher(line).matches()) {
            input.e(startPosition);
            throw new StreaksParserException("Expected WEBVTT. Got " + line);
        }
    }

    /**
     * Parses "[hh:]mm:ss[.fff]" into microseconds; "00:01:30.500" gives 90 500 000.
     *
     * @throws NumberFormatException when the timestamp is not one
     */
    public static long b(String timestamp) throws NumberFormatException {
        long value = 0;
        int dot = timestamp.indexOf('.');
        String whole = dot == -1 ? timestamp : timestamp.substring(0, dot);
        for (String part : whole.split(":", -1)) {
            value = value * 60 + Long.parseLong(part);
        }
        value *= 1000;
        if (dot != -1) {
            value += Long.parseLong(timestamp.substring(dot + 1));
        }
        return value * 1000;
    }
}
