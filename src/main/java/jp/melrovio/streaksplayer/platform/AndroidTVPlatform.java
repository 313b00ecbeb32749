/*
 * Reports playback capabilities for Android TV devices, recommending Widevine and deciding
 * compressed-format and PlayReady support from the device's Build.MODEL and Build.MANUFACTURER
 * strings. Widevine is always supported, and the private helpers group device exclusions shared by
 * both checks.
 */
package jp.melrovio.streaksplayer.platform;

import android.os.Build;

import javax.annotation.Nonnull;

import jp.melrovio.streaksplayer.enums.DrmType;

/**
 * For Android TV
 */
public class AndroidTVPlatform implements STRPlatform {

    AndroidTVPlatform() {
    }

    @Nonnull
    @Override
    public DrmType getRecommendedDrm() {
        return DrmType.WIDE_VINE;
    }

    @Override
    public boolean isSupportedCompressFormat() {
        // Exact, case-sensitive model matches; any model not listed here is treated as supporting
        // the compressed format.
        return !Build.MODEL.equals("Nexus Player") &&
                !Build.MODEL.equals("C02BB1") &&
                !isAirOrLifeStick() &&
                !isPopInAladdin();
    }

    @Override
    public boolean isSupportedDrm(@Nonnull DrmType drmType) {
        switch (drmType) {
            case WIDE_VINE:
                return true;
            case PLAY_READY:
                // PlayReady is refused for the stick models, popIn Aladdin and the listed
                // manufacturer; every other device supports it.
                return !isAirOrLifeStick() && !isPopInAladdin() && !isSumitomo();
            default:
                // Any DrmType other than the two handled cases fails fast instead of guessing
                // support.
                throw new IllegalArgumentException("Unknown DrmType : " + drmType);
        }
    }

    private static boolean isAirOrLifeStick() {
        // Each spelling is compared exactly, so casing variants such as AIrStick and AirStick must
        // be listed separately.
        return Build.MODEL.equals("AIrStick") || Build.MODEL.equals("AirStick") || Build.MODEL.equals("AirStick 4K") || Build.MODEL.equals("Life Stick") || Build.MODEL.equals("Life Stick 4K");
    }

    private static boolean isPopInAladdin() {
        return Build.MODEL.equals("popIn Aladdin");
    }

    private static boolean isSumitomo() {
        return Build.MANUFACTURER.equals("SumitomoElectricIndustries");
    }

    @Nonnull
    @Override
    public String toString() {
        return AndroidTVPlatform.class.getSimpleName();
    }
}
