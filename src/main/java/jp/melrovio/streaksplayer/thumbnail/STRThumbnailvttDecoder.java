/*
 * Decodes a thumbnail VTT byte buffer into a list of STRThumbnailCue objects. decode loads the
 * bytes into the reused parse buffer, resets the shared cue builder with the base URL, hands the
 * data to h.c, and skips the rest of the header up to the first empty line. It then loops:
 * getNextEvent classifies the next block without consuming it, NOTE blocks are skipped, and
 * everything else goes to STRThumbnailvttCueParser.parseCue, which fills the builder. The buffer,
 * builder and style list are instance fields reset at the start of each decode, so one decoder
 * must not run two decodes at once.
 */
package jp.melrovio.streaksplayer.thumbnail;

import android.text.TextUtils;

import com.google.android.exoplayer2.StreaksParserException;
import com.google.android.exoplayer2.text.StreaksSubtitleDecoderException;
import com.google.android.exoplayer2.text.webvtt.d;
import com.google.android.exoplayer2.text.webvtt.h;
import com.google.android.exoplayer2.util.q;

import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.model.STRThumbnailCue;

public final class STRThumbnailvttDecoder {
    private static final String COMMENT_START = "NOTE";
    private static final int EVENT_COMMENT = 1;
    private static final int EVENT_CUE = 3;
    private static final int EVENT_END_OF_FILE = 0;
    private static final int EVENT_NONE = -1;
    private static final int EVENT_STYLE_BLOCK = 2;
    private final STRThumbnailvttCueParser cueParser;
    private final List<d> definedStyles;
    private final q parsableThumbnailvttData;
    /**
     * Shared by all cues of one decode; it is reset after each built cue so the next one starts
     * empty.
     */
    private final STRThumbnailCue.Builder thumbnailvttCueBuilder;

    public STRThumbnailvttDecoder() {
        this.cueParser = new STRThumbnailvttCueParser();
        this.parsableThumbnailvttData = new q();
        this.thumbnailvttCueBuilder = new STRThumbnailCue.Builder();
        this.definedStyles = new ArrayList();
    }

    // Peeks at the next line to classify the upcoming block, then rewinds to where it started.
    private static int getNextEvent(q data) {
        int event = EVENT_NONE;
        int position = 0;
        while (event == EVENT_NONE) {
            // The position is taken before the read, so the rewind below hands the same line to
            // whichever handler runs next.
            position = data.c();
            String line = data.j();
            if (line == null) {
                event = EVENT_END_OF_FILE;
            } else if (line.startsWith(COMMENT_START)) {
                event = EVENT_COMMENT;
            } else {
                // Any other non-null line, blank ones included, counts as a cue; parseCue then
                // decides whether it yields one.
                event = EVENT_CUE;
            }
        }
        data.e(position);
        return event;
    }

    private static void skipComment(q data) {
        // TextUtils.isEmpty is also true for null, so the loop stops at the end of the data as
        // well as at the blank line that closes the NOTE block.
        do {
        } while (!TextUtils.isEmpty(data.j()));
    }

    public ArrayList<STRThumbnailCue> decode(byte[] bytes, int length, boolean reset, String baseUrl) throws StreaksSubtitleDecoderException {
        int nextEvent;
        this.parsableThumbnailvttData.a(bytes, length);
        this.thumbnailvttCueBuilder.reset();
        this.thumbnailvttCueBuilder.setBaseUrl(baseUrl);
        this.definedStyles.clear();
        try {
            h.c(this.parsableThumbnailvttData);
        } catch (StreaksParserException e) {
            // A failure in h.c aborts decoding before any cue is produced.
            throw new StreaksSubtitleDecoderException(e);
        }
        // Skip the rest of the header up to the first empty line.
        do {
        } while (!TextUtils.isEmpty(this.parsableThumbnailvttData.j()));
        ArrayList<STRThumbnailCue> cues = new ArrayList<>();
        while (true) {
            nextEvent = getNextEvent(this.parsableThumbnailvttData);
            if (nextEvent == EVENT_END_OF_FILE) {
                return cues;
            }
            if (nextEvent == EVENT_COMMENT) {
                skipComment(this.parsableThumbnailvttData);
            } else if (nextEvent != EVENT_STYLE_BLOCK) {
                // When parseCue returns false nothing is added, and the loop goes on to classify
                // the following block.
                if (nextEvent == EVENT_CUE && this.cueParser.parseCue(this.parsableThumbnailvttData, this.thumbnailvttCueBuilder)) {
                    cues.add(this.thumbnailvttCueBuilder.build());
                    this.thumbnailvttCueBuilder.reset();
                }
            } else if (!cues.isEmpty()) {
                throw new StreaksSubtitleDecoderException("サムネイルスクラビングはスタイル属性対象外です");
            }
        }
    }
}
