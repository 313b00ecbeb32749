package media.player.common.util;

import java.util.regex.Pattern;

public class TimeUtil {

    private static final Pattern CLOCK = Pattern.compile("(\\d+:){0,2}\\d+(\\.\\d+)?");

    /**
     * "HH:MM:SS", "MM:SS" or "SS", optionally with a fraction, to whole seconds with the fraction
     * dropped: "00:01:30.500" gives 90. Anything else gives -2, never 0 or -1, which TimeOffset
     * reads as start and end.
     */
    public static int toSecond(String time) {
        if (time == null || !CLOCK.matcher(time.trim()).matches()) {
            return -2;
        }
        try {
            int seconds = 0;
            for (String part : time.trim().split("\\.")[0].split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part);
            }
            return seconds;
        } catch (NumberFormatException e) {
            return -2;
        }
    }
}
