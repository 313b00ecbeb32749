// Stand-in for the obfuscated ExoPlayer 2.11.5 fork's WebvttCssStyle (`text.webvtt.d`); the
// project only keeps lists of it, so it holds nothing.
package com.google.android.exoplayer2.text.webvtt;

public class d {
}
