// Stand-in for the obfuscated ExoPlayer 2.11.5 fork's MimeTypes (`util.n`): whether a MIME type is
// video (`m`) or audio (`k`) by its top-level type.
package com.google.android.exoplayer2.util;

import androidx.annotation.Nullable;

public final class n {

    private n() {
    }

    /** Whether the top-level type is "video". */
    public static boolean m(@Nullable String mimeType) {
        return "video".equals(topLevelType(mimeType));
    }

    /** Whether the top-level type is "audio". */
    public static boolean k(@Nullable String mimeType) {
        return "audio".equals(topLevelType(mimeType));
    }

    @Nullable
    private static String topLevelType(@Nullable String mimeType) {
        if (mimeType == null) {
            return null;
        }
        int slash = mimeType.indexOf('/');
        return slash == -1 ? null : mimeType.substring(0, slash);
    }
}
