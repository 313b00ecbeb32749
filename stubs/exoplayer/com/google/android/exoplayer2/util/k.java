// Stand-in for the obfuscated ExoPlayer 2.11.5 fork's Log (`util.k`), passing on to android.util.Log.
package com.google.android.exoplayer2.util;

import androidx.annotation.Nullable;

public final class k {

    private k() {
    }

    /** Error with a throwable. */
    public static void b(String tag, String message, @Nullable Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }

    /** Information. */
    public static void c(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    /** Warning with a throwable. */
    public static void c(String tag, String message, @Nullable Throwable throwable) {
        android.util.Log.w(tag, message, throwable);
    }

    /** Warning. */
    public static void d(String tag, String message) {
        android.util.Log.w(tag, message);
    }
}
