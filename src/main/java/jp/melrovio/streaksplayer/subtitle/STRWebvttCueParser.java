/*
 * parseCue reads an optional id line and then the timing line, fills the caller's builder in place
 * with both times, passes the trailing settings text to parseCueSettings, and passes the joined
 * payload lines to parseCueText. textBuilder is the only instance state, and it is cleared at the
 * start of each payload; every other helper is static. parseCueText walks the markup one character
 * at a time and keeps a stack of open tags, each paired with the text length when it opened. A tag
 * becomes a span when it is closed, or when the markup ends.
 */
package jp.melrovio.streaksplayer.subtitle;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.google.android.exoplayer2.text.webvtt.h;
import com.google.android.exoplayer2.util.q;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.melrovio.streaksplayer.model.STRWebvttCue;

/**
 * Parses one WebVTT cue block (optional id line, timing line with settings, payload lines) into
 * an STRWebvttCue.Builder, as ExoPlayer's WebvttCueParser does. The payload keeps b, i and u as
 * spans; other tags are dropped and the entities amp, lt, gt and nbsp are replaced.
 */
final class STRWebvttCueParser {

    /** Group 1 is the start time, group 2 the end time, group 3 the settings. */
    private static final Pattern CUE_HEADER_PATTERN = Pattern.compile("^(\\S+)\\s+-->\\s+(\\S+)(.*)?$");
    /**
     * The name is matched non-greedily up to the first colon, and the value runs to the next
     * whitespace, so "line:10%,end" gives the name "line" and the value "10%,end".
     */
    private static final Pattern CUE_SETTING_PATTERN = Pattern.compile("(\\S+?):(\\S+)");

    private static final int LINE_TYPE_FRACTION = 0;
    private static final int LINE_TYPE_NUMBER = 1;
    private static final int ANCHOR_TYPE_START = 0;
    private static final int ANCHOR_TYPE_MIDDLE = 1;
    private static final int ANCHOR_TYPE_END = 2;
    private static final int VERTICAL_TYPE_RL = 1;
    private static final int VERTICAL_TYPE_LR = 2;

    /**
     * Reused across calls and cleared before each payload, so two parseCue calls must not overlap
     * on one instance.
     */
    private final StringBuilder textBuilder = new StringBuilder();

    /** Returns true when a cue was parsed into the builder; the block is consumed either way. */
    boolean parseCue(q webvttData, STRWebvttCue.Builder builder) {
        String line = webvttData.j();
        if (line == null) {
            return false;
        }
        // A first line that is not a timing line is taken as the cue id; only one such line may
        // come before the timing line.
        Matcher matcher = CUE_HEADER_PATTERN.matcher(line);
        if (!matcher.matches()) {
            // The first line is taken as the cue id; the timing line must follow it.
            line = webvttData.j();
            if (line == null) {
                return false;
            }
            matcher = CUE_HEADER_PATTERN.matcher(line);
            if (!matcher.matches()) {
                // Two lines without a timing line: the rest of the block is skipped so that the
                // caller resumes at the next block.
                skipBlock(webvttData, line);
                return false;
            }
        }
        try {
            // If the end time fails to parse, the start time may already be in the builder; the
            // block is still skipped, and the decoder resets the builder after every block.
            builder.setStartTime(h.b(matcher.group(1))).setEndTime(h.b(matcher.group(2)));
        } catch (NumberFormatException e) {
            skipBlock(webvttData, line);
            return false;
        }
        // Group 3 holds whatever follows the end time, such as " line:90% align:start", and may be
        // empty.
        parseCueSettings(matcher.group(3), builder);

        // Payload lines are trimmed and joined with newlines until an empty or null line ends the
        // block; a cue with no payload gets empty text.
        textBuilder.setLength(0);
        while (!TextUtils.isEmpty(line = webvttData.j())) {
            if (textBuilder.length() > 0) {
                textBuilder.append('\n');
            }
            textBuilder.append(line.trim());
        }
        builder.setText(parseCueText(textBuilder.toString()));
        return true;
    }

    /**
     * Starts from the line already read, so an empty current line stops it at once; otherwise
     * lines are consumed up to an empty or null one.
     */
    private static void skipBlock(q webvttData, String line) {
        while (!TextUtils.isEmpty(line)) {
            line = webvttData.j();
        }
    }

    /** Reads "line:", "position:", "align:", "size:" and "vertical:"; bad values are ignored. */
    private static void parseCueSettings(String settings, STRWebvttCue.Builder builder) {
        if (settings == null) {
            return;
        }
        Matcher matcher = CUE_SETTING_PATTERN.matcher(settings);
        while (matcher.find()) {
            String name = matcher.group(1);
            String value = matcher.group(2);
            try {
                // "line:50%,end" sets the anchor to END and then the line to 0.5 as a fraction,
                // while "line:-1" stores the line number -1. The anchor is set before the number
                // is parsed, so a bad number still leaves the anchor in place.
                if ("line".equals(name)) {
                    int comma = value.indexOf(',');
                    if (comma != -1) {
                        builder.setLineAnchor(parseAnchor(value.substring(comma + 1)));
                        value = value.substring(0, comma);
                    }
                    if (value.endsWith("%")) {
                        builder.setLine(parsePercentage(value)).setLineType(LINE_TYPE_FRACTION);
                    } else {
                        builder.setLine(Integer.parseInt(value)).setLineType(LINE_TYPE_NUMBER);
                    }
                } else if ("position".equals(name)) {
                    // "position:30%,center" gives a MIDDLE anchor and position 0.3; a position
                    // without % throws in parsePercentage and stays unset.
                    int comma = value.indexOf(',');
                    if (comma != -1) {
                        builder.setPositionAnchor(parseAnchor(value.substring(comma + 1)));
                        value = value.substring(0, comma);
                    }
                    builder.setPosition(parsePercentage(value));
                } else if ("align".equals(name)) {
                    builder.setTextAlignment(parseAlignment(value));
                } else if ("size".equals(name)) {
                    builder.setWidth(parsePercentage(value));
                } else if ("vertical".equals(name)) {
                    // Any value other than rl or lr stores Integer.MIN_VALUE.
                    builder.setVertical("rl".equals(value) ? VERTICAL_TYPE_RL
                            : "lr".equals(value) ? VERTICAL_TYPE_LR : Integer.MIN_VALUE);
                }
            } catch (NumberFormatException e) {
                // A bad value leaves that setting unset.
            }
        }
    }

    /**
     * "75%" gives 0.75, and "75" throws, which parseCueSettings catches.
     */
    private static float parsePercentage(String value) {
        if (!value.endsWith("%")) {
            throw new NumberFormatException("Percentages must end with %");
        }
        return Float.parseFloat(value.substring(0, value.length() - 1)) / 100;
    }

    /**
     * Any value not listed, "start" included, gives ANCHOR_TYPE_START.
     */
    private static int parseAnchor(String value) {
        switch (value) {
            case "center":
            case "middle":
                return ANCHOR_TYPE_MIDDLE;
            case "end":
            case "line-right":
                return ANCHOR_TYPE_END;
            default:
                return ANCHOR_TYPE_START;
        }
    }

    /**
     * Any value not listed, such as "center" or "middle", centres the text.
     */
    private static Layout.Alignment parseAlignment(String value) {
        switch (value) {
            case "start":
            case "left":
                return Layout.Alignment.ALIGN_NORMAL;
            case "end":
            case "right":
                return Layout.Alignment.ALIGN_OPPOSITE;
            default:
                return Layout.Alignment.ALIGN_CENTER;
        }
    }

    /** "<b>a</b> &amp; b" gives "a & b" with "a" in bold. */
    static SpannableStringBuilder parseCueText(String markup) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        Deque<Object[]> openTags = new ArrayDeque<>();
        int pos = 0;
        while (pos < markup.length()) {
            char c = markup.charAt(pos);
            if (c == '<') {
                // A '<' with no '>' makes the rest of the markup a tag, so all of it is dropped
                // from the text and the loop ends.
                int end = markup.indexOf('>', pos);
                if (end == -1) {
                    end = markup.length() - 1;
                }
                String tag = markup.substring(pos + 1, end).trim();
                pos = end + 1;
                // A closing tag whose name has no open match is ignored.
                if (tag.startsWith("/")) {
                    String name = tagName(tag.substring(1));
                    // Closes the latest open tag of that name and any opened after it.
                    if (openTags.stream().anyMatch(t -> t[0].equals(name))) {
                        Object[] open;
                        do {
                            open = openTags.pop();
                            applySpan(text, (String) open[0], (Integer) open[1]);
                        } while (!open[0].equals(name));
                    }
                } else if (!tag.isEmpty() && Character.isLetter(tag.charAt(0))) {
                    // The start is the current text length, so the span covers everything appended
                    // until the tag closes. Text that does not start with a letter, such as a
                    // timestamp tag, opens nothing and is dropped.
                    openTags.push(new Object[] {tagName(tag), text.length()});
                }
            } else if (c == '&') {
                // "&amp;" appends '&' and moves past the ';'. An unknown or unterminated entity,
                // as in "a & b; c", keeps the '&' and continues after it, so the rest stays
                // literal.
                int end = markup.indexOf(';', pos);
                String entity = end == -1 ? "" : markup.substring(pos + 1, end);
                String value = "amp".equals(entity) ? "&" : "lt".equals(entity) ? "<"
                        : "gt".equals(entity) ? ">" : "nbsp".equals(entity) ? "\u00A0" : null;
                if (value != null) {
                    text.append(value);
                    pos = end + 1;
                } else {
                    text.append(c);
                    pos++;
                }
            } else {
                text.append(c);
                pos++;
            }
        }
        // Tags left open at the end are applied to the end of the text, innermost first.
        while (!openTags.isEmpty()) {
            Object[] open = openTags.pop();
            applySpan(text, (String) open[0], (Integer) open[1]);
        }
        return text;
    }

    /**
     * Takes the leading letters and digits, so "c.yellow" gives "c" and "v Bob" gives "v".
     */
    private static String tagName(String tag) {
        int end = 0;
        while (end < tag.length() && Character.isLetterOrDigit(tag.charAt(end))) {
            end++;
        }
        return tag.substring(0, end);
    }

    private static void applySpan(SpannableStringBuilder text, String name, int start) {
        Object span = "b".equals(name) ? new StyleSpan(Typeface.BOLD)
                : "i".equals(name) ? new StyleSpan(Typeface.ITALIC)
                : "u".equals(name) ? new UnderlineSpan() : null;
        // Only b, i and u make spans, and an empty range is skipped, so "<b></b>" adds nothing.
        if (span != null && start < text.length()) {
            text.setSpan(span, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
