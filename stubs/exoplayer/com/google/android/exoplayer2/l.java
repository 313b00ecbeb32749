// Stand-in for the ExoPlayer fork's ExoPlayerLibraryInfo: module registration.
package com.google.android.exoplayer2;

import java.util.LinkedHashSet;
import java.util.Set;

public final class l {
    private static final Set<String> MODULES = new LinkedHashSet<>();

    private l() {}

    /** Registers a module name. */
    public static synchronized void a(String name) {
        MODULES.add(name);
    }
}
