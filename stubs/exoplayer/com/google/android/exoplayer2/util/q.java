// Stand-in for the obfuscated ExoPlayer 2.11.5 fork's ParsableByteArray (`util.q`): a byte array
// with a read position, read line by line as UTF-8.
package com.google.android.exoplayer2.util;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;

public final class q {

    private byte[] data = new byte[0];
    private int position;
    private int limit;

    public q() {
    }

    /** Resets to read data[0, limit) from the start. */
    public void a(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
        this.position = 0;
    }

    /** The read position. */
    public int c() {
        return position;
    }

    /** Sets the read position (0 to limit). */
    public void e(int position) {
        if (position < 0 || position > limit) {
            throw new IllegalArgumentException("position " + position + " outside 0.." + limit);
        }
        this.position = position;
    }

    /**
     * Reads the next line, ended by '\n', '\r' or "\r\n" (not returned); a UTF-8 byte order mark
     * at the start of the line is dropped. Null when no bytes are left.
     */
    @Nullable
    public String j() {
        if (position >= limit) {
            return null;
        }
        int start = position;
        if (limit - start >= 3 && (data[start] & 0xFF) == 0xEF && (data[start + 1] & 0xFF) == 0xBB
                && (data[start + 2] & 0xFF) == 0xBF) {
            start += 3;
        }
        int end = start;
        while (end < limit && data[end] != '\n' && data[end] != '\r') {
            end++;
        }
        String line = new String(data, start, end - start, StandardCharsets.UTF_8);
        position = end;
        if (position < limit && data[position] == '\r') {
            position++;
        }
        if (position < limit && data[position] == '\n') {
            position++;
        }
        return line;
    }
}
