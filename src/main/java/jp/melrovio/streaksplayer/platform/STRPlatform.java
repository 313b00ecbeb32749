package jp.melrovio.streaksplayer.platform;

import javax.annotation.Nonnull;

import jp.melrovio.streaksplayer.enums.DrmType;

/**
 * What a device family supports. {@link STRPlatforms#of(android.content.Context)} gives the one
 * for the running device.
 */
public interface STRPlatform {

    @Nonnull
    DrmType getRecommendedDrm();

    boolean isSupportedCompressFormat();

    boolean isSupportedDrm(@Nonnull DrmType drmType);
}
