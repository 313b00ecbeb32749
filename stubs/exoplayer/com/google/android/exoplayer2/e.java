// Stand-in for the ExoPlayer fork's obfuscated C (constants and time helpers).
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioManager;

import java.util.UUID;

public final class e {
    /** Widevine. */
    public static final UUID d = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    /** PlayReady. */
    public static final UUID e = new UUID(0x9A04F07998404286L, 0xAB92E65BE0885F95L);

    private e() {}

    /** Milliseconds to microseconds; TIME_UNSET and Long.MIN_VALUE pass through. */
    public static long a(long timeMs) {
        return (timeMs == C.TIME_UNSET || timeMs == Long.MIN_VALUE) ? timeMs : timeMs * 1000;
    }

    /** Microseconds to milliseconds; TIME_UNSET and Long.MIN_VALUE pass through. */
    public static long b(long timeUs) {
        return (timeUs == C.TIME_UNSET || timeUs == Long.MIN_VALUE) ? timeUs : timeUs / 1000;
    }

    /** A new audio session id. */
    public static int a(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager == null ? 0 : audioManager.generateAudioSessionId();
    }
}
