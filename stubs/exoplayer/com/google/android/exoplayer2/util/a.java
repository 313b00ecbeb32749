// Stand-in for the obfuscated ExoPlayer 2.11.5 fork's Assertions (`util.a`); always enabled:
// `a(boolean)` checkArgument, `b(...)` checkState, `a(T...)` checkNotNull.
package com.google.android.exoplayer2.util;

import androidx.annotation.Nullable;

public final class a {

    private a() {
    }

    /** @throws IllegalArgumentException when the expression is false */
    public static void a(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /** @throws IllegalStateException when the expression is false */
    public static void b(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    /** @throws IllegalStateException with the message when the expression is false */
    public static void b(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    /** @throws NullPointerException when the reference is null; returns it otherwise */
    public static <T> T a(@Nullable T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /** @throws NullPointerException with the message when the reference is null */
    public static <T> T a(@Nullable T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}
