/*
 * Reports playback capabilities for plain Android devices: Widevine is recommended and is the only
 * supported DRM, and compressed format is reported as unsupported. Unknown DrmType values throw
 * IllegalArgumentException.
 */
package jp.melrovio.streaksplayer.platform;

import javax.annotation.Nonnull;

import jp.melrovio.streaksplayer.enums.DrmType;

/**
 * For Android
 */
public class AndroidPlatform implements STRPlatform {

    /**
     * Package-private, so instances can be created only from within the platform package.
     */
    AndroidPlatform() {
    }

    @Nonnull
    @Override
    public DrmType getRecommendedDrm() {
        return DrmType.WIDE_VINE;
    }

    @Override
    public boolean isSupportedCompressFormat() {
        return false;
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
        return AndroidPlatform.class.getSimpleName();
    }
}
