/*
 * Checks which platform STRPlatforms.of picks on Robolectric. A device context or a null context
 * gives AndroidPlatform, television UI mode gives AndroidTVPlatform, and the Fire TV feature gives
 * FireTVPlatform.
 */
package jp.melrovio.streaksplayer.platform;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class STRPlatformsTest {

    @Test
    public void picksThePlatformOfTheDevice() {
        Application context = RuntimeEnvironment.getApplication();
        assertTrue(STRPlatforms.of(context) instanceof AndroidPlatform);
        assertTrue(STRPlatforms.of(null) instanceof AndroidPlatform);

        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Shadow changes persist, so each later check runs on the state set before it: Fire TV is
        // tested while still in television mode.
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(STRPlatforms.of(context) instanceof AndroidTVPlatform);

        // A Fire TV is also in television mode; it still gets its own platform.
        shadowOf(context.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        assertTrue(STRPlatforms.of(context) instanceof FireTVPlatform);
    }
}
