package jp.melrovio.streaksplayer.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The attributes of one HLS #EXT-X-DATERANGE tag. Quoted values are kept without their quotes
 * (a quoted value may hold commas); an attribute that is absent is null.
 */
public class DateRangeParams {

    private static final String TAG_PREFIX = "#EXT-X-DATERANGE:";

    /** ID */
    public final String id;
    /** START-DATE, as written (ISO-8601). */
    public final String startDate;
    /** PLANNED-DURATION in seconds, as written. */
    public final String plannedDuration;
    /** SCTE35-OUT, as written (hexadecimal). */
    public final String scte35Out;
    /** SCTE35-IN, as written (hexadecimal). */
    public final String scte35In;

    /**
     * @param tag the tag line, with or without its "#EXT-X-DATERANGE:" prefix
     */
    public DateRangeParams(String tag) {
        Map<String, String> attributes = parseAttributes(tag);
        id = attributes.remove("ID");
        startDate = attributes.remove("START-DATE");
        plannedDuration = attributes.remove("PLANNED-DURATION");
        scte35Out = attributes.remove("SCTE35-OUT");
        scte35In = attributes.remove("SCTE35-IN");
    }

    /**
     * An ad break: the tag carries SCTE35-OUT (the splice out that starts the break).
     */
    public boolean isAdInsertion() {
        return scte35Out != null && !scte35Out.isEmpty();
    }

    /**
     * The tag opens its range, i.e. it is not the SCTE35-IN tag that closes a range.
     */
    public boolean isStart() {
        return scte35In == null;
    }

    /**
     * Splits "NAME=VALUE,NAME="quoted, value",..." into names and values. Commas inside quotes do
     * not split, and the quotes are dropped. A pair without "=" is skipped.
     */
    private static Map<String, String> parseAttributes(String tag) {
        Map<String, String> attributes = new HashMap<>();
        if (tag == null) {
            return attributes;
        }
        String list = tag.trim();
        if (list.startsWith(TAG_PREFIX)) {
            list = list.substring(TAG_PREFIX.length());
        }
        int index = 0;
        int length = list.length();
        while (index < length) {
            int equals = list.indexOf('=', index);
            int comma = list.indexOf(',', index);
            if (equals < 0) {
                break;
            }
            if (0 <= comma && comma < equals) {
                // A pair without "=": skip it.
                index = comma + 1;
                continue;
            }
            String name = list.substring(index, equals).trim();
            int valueStart = equals + 1;
            String value;
            if (valueStart < length && list.charAt(valueStart) == '"') {
                int closing = list.indexOf('"', valueStart + 1);
                if (closing < 0) {
                    closing = length;
                }
                value = list.substring(valueStart + 1, closing);
                int next = list.indexOf(',', closing);
                index = next < 0 ? length : next + 1;
            } else {
                int next = list.indexOf(',', valueStart);
                int end = next < 0 ? length : next;
                value = list.substring(valueStart, end).trim();
                index = end + 1;
            }
            attributes.put(name, value);
        }
        return attributes;
    }
}
