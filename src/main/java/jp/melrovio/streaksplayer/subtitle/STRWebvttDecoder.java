package jp.melrovio.streaksplayer.subtitle;

import android.text.TextUtils;

import com.google.android.exoplayer2.StreaksParserException;
import com.google.android.exoplayer2.text.StreaksSubtitleDecoderException;
import com.google.android.exoplayer2.text.webvtt.h;
import com.google.android.exoplayer2.util.q;

import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.model.STRWebvttCue;

/**
 * Decodes WebVTT data into text cues, in file order. NOTE and STYLE blocks are skipped; a block
 * that is not a cue yields nothing. The instance is reset by every decode call.
 */
public final class STRWebvttDecoder {
    private static final String COMMENT_START = "NOTE";
    private static final String STYLE_START = "STYLE";

    private final STRWebvttCueParser cueParser;
    private final q parsableWebvttData;
    private final STRWebvttCue.Builder webvttCueBuilder;

    public STRWebvttDecoder() {
        this.cueParser = new STRWebvttCueParser();
        this.parsableWebvttData = new q();
        this.webvttCueBuilder = new STRWebvttCue.Builder();
    }

    /**
     * Decodes data[0, length). Every call starts afresh, so reset changes nothing.
     *
     * @throws StreaksSubtitleDecoderException when the data does not start with a WEBVTT header
     */
    public List<STRWebvttCue> decode(byte[] bytes, int length, boolean reset) throws StreaksSubtitleDecoderException {
        this.parsableWebvttData.a(bytes, length);
        this.webvttCueBuilder.reset();
        try {
            h.c(this.parsableWebvttData);
        } catch (StreaksParserException e) {
            throw new StreaksSubtitleDecoderException(e);
        }
        // Skip the rest of the header up to the first empty line.
        do {
        } while (!TextUtils.isEmpty(this.parsableWebvttData.j()));
        List<STRWebvttCue> cues = new ArrayList<>();
        while (true) {
            // The block's first line is read, then the position is put back for the cue parser.
            int position = this.parsableWebvttData.c();
            String line = this.parsableWebvttData.j();
            if (line == null) {
                return cues;
            }
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith(COMMENT_START) || line.startsWith(STYLE_START)) {
                do {
                } while (!TextUtils.isEmpty(this.parsableWebvttData.j()));
                continue;
            }
            this.parsableWebvttData.e(position);
            if (this.cueParser.parseCue(this.parsableWebvttData, this.webvttCueBuilder)) {
                cues.add(this.webvttCueBuilder.build());
            }
            // The builder is shared across cues, so it is reset after each block.
            this.webvttCueBuilder.reset();
        }
    }
}
