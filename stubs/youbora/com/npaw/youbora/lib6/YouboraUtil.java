// Stand-in for the NPAW Youbora library (lib6): YouboraUtil, the one helper the adapters call.
package com.npaw.youbora.lib6;

import java.util.Locale;

public final class YouboraUtil {
    private YouboraUtil() {
    }

    /** "1280x720@2.13Mbps", "640x360@800Kbps" or "320x180@900bps". */
    public static String buildRenditionString(int width, int height, int bitrate) {
        String rate;
        if (bitrate >= 1000000) {
            rate = String.format(Locale.US, "%.2fMbps", bitrate / 1e6);
        } else if (bitrate >= 1000) {
            rate = String.format(Locale.US, "%.0fKbps", bitrate / 1e3);
        } else {
            rate = bitrate + "bps";
        }
        return width + "x" + height + "@" + rate;
    }
}
