package jp.melrovio.streaksplayer.platform;

import android.content.Context;

import javax.annotation.Nonnull;

import jp.melrovio.streaksplayer.util.STRUtil;

/**
 * Picks the {@link STRPlatform} of a device.
 */
public final class STRPlatforms {

    private STRPlatforms() {
    }

    /**
     * FireTVPlatform on a Fire TV, AndroidTVPlatform on another device in television UI mode,
     * AndroidPlatform otherwise (also for a null context). These are the device classes of the
     * user agent.
     */
    @Nonnull
    public static STRPlatform of(Context context) {
        if (STRUtil.isFireTv(context)) {
            return new FireTVPlatform();
        }
        if (STRUtil.isAndroidTv(context)) {
            return new AndroidTVPlatform();
        }
        return new AndroidPlatform();
    }
}
