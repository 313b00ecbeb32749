// Stand-in for the obfuscated ExoPlayer 2.11.5 fork's Util (`util.c0`): the static helpers the
// project calls (SDK level `a_4`, null-safe equality, handlers and loopers, quiet close, content
// type from a URI, linear and ceiling searches).
package com.google.android.exoplayer2.util;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

public final class c0 {

    /** The SDK level (SDK_INT), with a pre-release 'O' on 25 taken as 26. */
    public static final int a_4 = (Build.VERSION.SDK_INT == 25 && Build.VERSION.CODENAME.charAt(0) == 'O')
            ? 26 : Build.VERSION.SDK_INT;

    /** A SmoothStreaming path: ends with .ism or .isml, optionally followed by /manifest(...). */
    private static final Pattern ISM_PATH = Pattern.compile(".*\\.isml?(?:/manifest(?:\\(.+\\))?)?");

    private c0() {
    }

    /** Null-safe equality. */
    public static boolean a(@Nullable Object o1, @Nullable Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /** A handler on the looper. */
    public static Handler a(Looper looper, @Nullable Handler.Callback callback) {
        return new Handler(looper, callback);
    }

    /** Returns the value, declared non-null. */
    public static <T> T a(@Nullable T value) {
        return value;
    }

    /** Closes, ignoring any IOException; null is allowed. */
    public static void a(@Nullable Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * The content type of a URI from its path (or from the override extension when not empty):
     * 0 DASH (.mpd), 1 SmoothStreaming (.ism, .isml, optionally /manifest), 2 HLS (.m3u8), 3 other.
     */
    public static int a(Uri uri, @Nullable String overrideExtension) {
        String path = overrideExtension == null || overrideExtension.isEmpty()
                ? uri.getPath() : "." + overrideExtension;
        if (path == null) {
            return 3;
        }
        path = path.toLowerCase(Locale.US);
        if (path.endsWith(".mpd")) {
            return 0;
        } else if (path.endsWith(".m3u8")) {
            return 2;
        } else if (ISM_PATH.matcher(path).matches()) {
            return 1;
        }
        return 3;
    }

    /** The index of the first element equal to value, or -1. */
    public static int a(long[] array, long value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the first element greater than value in a sorted array (with inclusive, the
     * last element equal to value when there is one); the array's length if none is, or
     * length - 1 when stayInBounds.
     */
    public static int a(long[] array, long value, boolean inclusive, boolean stayInBounds) {
        int index = Arrays.binarySearch(array, value);
        if (index < 0) {
            index = ~index;
        } else {
            while (++index < array.length && array[index] == value) {
                // move past equal values
            }
            if (inclusive) {
                index--;
            }
        }
        return stayInBounds ? Math.min(array.length - 1, index) : index;
    }

    /** The current thread's looper, or the main looper when it has none. */
    public static Looper b() {
        Looper looper = Looper.myLooper();
        return looper != null ? looper : Looper.getMainLooper();
    }
}
