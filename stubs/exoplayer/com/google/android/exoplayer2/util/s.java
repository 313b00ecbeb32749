// Stand-in for the obfuscated ExoPlayer 2.11.5 fork's Predicate (`util.s`).
package com.google.android.exoplayer2.util;

public interface s<T> {

    boolean a(T input);
}
