// Stand-in for the ExoPlayer 2.11.5 fork's unobfuscated Assertions (`util.Assertions`); always
// enabled.
package com.google.android.exoplayer2.util;

import androidx.annotation.Nullable;

public final class Assertions {

    private Assertions() {
    }

    /** @throws IllegalArgumentException with the message when the expression is false */
    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /** @throws NullPointerException when the reference is null; returns it otherwise */
    public static <T> T checkNotNull(@Nullable T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
