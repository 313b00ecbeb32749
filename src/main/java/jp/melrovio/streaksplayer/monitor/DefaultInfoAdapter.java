package jp.melrovio.streaksplayer.monitor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * The info adapter used when the app gives none: app and device fields from the Context, and the
 * default monitoring host (a placeholder; the source's metrics usually name the real one).
 */
public class DefaultInfoAdapter implements MonitorLoader.MonitorInfoAdapter {

    private final Map<String, Object> info = new HashMap<>();

    public DefaultInfoAdapter(Context context) {
        info.put("app", context.getPackageName());
        try {
            info.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The version is left out.
        }
        info.put("device", Build.MODEL);
        info.put("os", "Android " + Build.VERSION.RELEASE);
    }

    @Override
    public String getHost() {
        return "monitor.api.player-service.example";
    }

    @Override
    public Map<String, Object> getInfo() {
        return info;
    }
}
