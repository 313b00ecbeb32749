// Stand-in for the NPAW Youbora library (lib6): YouboraConfigManager, which hands out the app's options.
package com.npaw.youbora.lib6.utils.youboraconfigutils;

import android.content.Context;

import com.npaw.youbora.lib6.plugin.Options;

public final class YouboraConfigManager {
    private static final YouboraConfigManager INSTANCE = new YouboraConfigManager();

    private final Options options = new Options();

    private YouboraConfigManager() {
    }

    public static YouboraConfigManager getInstance() {
        return INSTANCE;
    }

    /** The one set of options of this process; what is set on it stays set. */
    public Options getOptions(Context context) {
        return options;
    }
}
