/*
 * Converts a time offset string into whole seconds: "start" gives 0, "end" gives -1, and anything
 * else has its fraction after the dot dropped and its colon fields read as hh:mm:ss, mm:ss or ss.
 * For example, "01:02:03.500" gives 3723.
 */
package jp.melrovio.streaksplayer.imaad;

import java.util.regex.Pattern;

public class TimeOffsetParser {

    private static Pattern queryPattern = Pattern.compile("([^?&=]+)=?([^&#]*)");

    public static int parseTimeOffset(String timeOffset) {
        com.google.android.exoplayer2.util.a.a(timeOffset);
        if (timeOffset.equals("start")) {
            return 0;
        }
        if (timeOffset.equals("end")) {
            return -1;
        }
        int hh = 0;
        int mm = 0;
        int ss = 0;
        if (timeOffset.contains(".")) {
            timeOffset = timeOffset.split("\\.")[0];
        }
        String[] times = timeOffset.split(":");
        if (times.length == 3) {
            hh = Integer.parseInt(times[0]);
            mm = Integer.parseInt(times[1]);
            ss = Integer.parseInt(times[2]);
        } else if (times.length < 2) {
            if (times.length >= 1) {
                ss = Integer.parseInt(times[0]);
            }
        } else {
            // Two fields are read as minutes and seconds, so "05:30" gives 330; four or more
            // fields also land here, and only the first two are read.
            mm = Integer.parseInt(times[0]);
            ss = Integer.parseInt(times[1]);
        }
        return (hh * 60 * 60) + (mm * 60) + ss;
    }
}
