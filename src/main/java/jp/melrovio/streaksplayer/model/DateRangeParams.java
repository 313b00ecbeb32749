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
    /** CLASS */
    public final String classAttr;
    /** START-DATE, as written (ISO-8601). */
    public final String startDate;
    /** END-DATE, as written (ISO-8601). */
    public final String endDate;
    /** DURATION in seconds, as written. */
    public final String duration;
    /** PLANNED-DURATION in seconds, as written. */
    public final String plannedDuration;
    /** SCTE35-CMD, as written (hexadecimal). */
    public final String scte35Cmd;
    /** SCTE35-OUT, as written (hexadecimal). */
    public final String scte35Out;
    /** SCTE35-IN, as written (hexadecimal). */
    public final String scte35In;
    /** END-ON-NEXT=YES */
    public final boolean endOnNext;
    /** The client attributes (X-...), keyed by their full name. */
    public final Map<String, String> clientAttributes;

    /**
     * @param tag the tag line, with or without its "#EXT-X-DATERANGE:" prefix
     */
    public DateRangeParams(String tag) {
        Map<String, String> attributes = parseAttributes(tag);
        id = attributes.remove("ID");
        classAttr = attributes.remove("CLASS");
        startDate = attributes.remove("START-DATE");
        endDate = attributes.remove("END-DATE");
        duration = attributes.remove("DURATION");
        plannedDuration = attributes.remove("PLANNED-DURATION");
        scte35Cmd = attributes.remove("SCTE35-CMD");
        scte35Out = attributes.remove("SCTE35-OUT");
        scte35In = attributes.remove("SCTE35-IN");
        endOnNext = "YES".equals(attributes.remove("END-ON-NEXT"));
        Map<String, String> clients = new HashMap<>();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            if (entry.getKey().startsWith("X-")) {
                clients.put(entry.getKey(), entry.getValue());
            }
        }
        clientAttributes = clients;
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
