package jp.melrovio.streaksplayer.platform;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import javax.annotation.Nonnull;

/**
 * Picks the {@link STRPlatform} of a device.
 */
public final class STRPlatforms {

    private static final String FEATURE_FIRE_TV = "amazon.hardware.fire_tv";

    private STRPlatforms() {
    }

    /**
     * FireTVPlatform on a Fire TV, AndroidTVPlatform on another device in television UI mode,
     * AndroidPlatform otherwise (also for a null context). The checks are those of
     * STRUtil.isFireTv and STRUtil.isAndroidTv, which give the device class of the user agent.
     */
    @Nonnull
    public static STRPlatform of(Context context) {
        if (context == null) {
            return new AndroidPlatform();
        }
        if (context.getPackageManager().hasSystemFeature(FEATURE_FIRE_TV)) {
            return new FireTVPlatform();
        }
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return new AndroidTVPlatform();
        }
        return new AndroidPlatform();
    }
}
