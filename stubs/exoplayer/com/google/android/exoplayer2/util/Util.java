// Stand-in for the ExoPlayer 2.11.5 fork's unobfuscated Util (`util.Util`): xs:dateTime parsing
// and null-safe equality.
package com.google.android.exoplayer2.util;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.StreaksParserException;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Util {

    private static final Pattern XS_DATE_TIME = Pattern.compile(
            "(\\d\\d\\d\\d)\\-(\\d\\d)\\-(\\d\\d)[Tt](\\d\\d):(\\d\\d):(\\d\\d)([\\.,](\\d+))?"
                    + "([Zz]|((\\+|\\-)(\\d?\\d):?(\\d\\d)))?");

    private Util() {
    }

    /**
     * Parses an xs:dateTime ("2020-01-02T03:04:05.678+09:00") into milliseconds since the epoch.
     * Without a zone the time is taken as UTC.
     */
    public static long parseXsDateTime(String value) throws StreaksParserException {
        Matcher matcher = XS_DATE_TIME.matcher(value);
        if (!matcher.matches()) {
            throw new StreaksParserException("Invalid date/time format: " + value);
        }
        int offsetMinutes = 0;
        if (matcher.group(9) != null && !matcher.group(9).equalsIgnoreCase("Z")) {
            offsetMinutes = Integer.parseInt(matcher.group(12)) * 60 + Integer.parseInt(matcher.group(13));
            if ("-".equals(matcher.group(11))) {
                offsetMinutes *= -1;
            }
        }
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        calendar.clear();
        calendar.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1,
                Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)),
                Integer.parseInt(matcher.group(5)), Integer.parseInt(matcher.group(6)));
        // The fraction is rounded to the nearest millisecond through a float here, unlike
        // ExoPlayer, which truncates it: ".9996" gives 1000, which the lenient calendar carries
        // into the next second, where ExoPlayer gives 999.
        if (matcher.group(8) != null && !matcher.group(8).isEmpty()) {
            // the fraction of a second, in milliseconds
            calendar.set(Calendar.MILLISECOND, Math.round(Float.parseFloat("0." + matcher.group(8)) * 1000));
        }
        return calendar.getTimeInMillis() - offsetMinutes * 60_000L;
    }

    /** Null-safe equality. */
    public static boolean areEqual(@Nullable Object o1, @Nullable Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }
}
