/*
 * Reports playback capabilities for Fire TV devices: Widevine is recommended and is the only
 * supported DRM, and compressed format is denied for two models. Unknown DrmType values throw
 * IllegalArgumentException.
 */
package jp.melrovio.streaksplayer.platform;

import android.os.Build;

import javax.annotation.Nonnull;

import jp.melrovio.streaksplayer.enums.DrmType;

/**
 * For FireTV
 */
public class FireTVPlatform implements STRPlatform {

    FireTVPlatform() {
    }

    @Nonnull
    @Override
    public DrmType getRecommendedDrm() {
        return DrmType.WIDE_VINE;
    }

    @Override
    public boolean isSupportedCompressFormat() {
        // Exact Build.MODEL matches; every other model is treated as supporting the compressed
        // format.
        return !Build.MODEL.equals("AFTB") &&
                !Build.MODEL.equals("AFTM");
    }

    @Override
    public boolean isSupportedDrm(@Nonnull DrmType drmType) {
        switch (drmType) {
            case WIDE_VINE:
                return true;
            case PLAY_READY:
                return false;
            default:
                throw new IllegalArgumentException("Unknown DrmType : " + drmType);
        }
    }

    @Nonnull
    @Override
    public String toString() {
        return FireTVPlatform.class.getSimpleName();
    }
}
