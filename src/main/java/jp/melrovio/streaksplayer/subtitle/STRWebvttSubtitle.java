package jp.melrovio.streaksplayer.subtitle;

import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.model.STRCue;
import jp.melrovio.streaksplayer.model.STRWebvttCue;

/**
 * The cues of one side-loaded subtitle, with times in microseconds.
 */
public class STRWebvttSubtitle {

    private final List<STRWebvttCue> cues;

    public STRWebvttSubtitle(List<STRWebvttCue> cues) {
        this.cues = cues;
    }

    /** The list given to the constructor, unchanged. */
    public List<STRWebvttCue> getAllCues() {
        return cues;
    }

    /**
     * The cues shown at the time (start &lt;= timeUs &lt; end), as the same objects, in list order;
     * empty between cues.
     */
    public List<STRCue> getCues(long timeUs) {
        List<STRCue> active = new ArrayList<>();
        for (STRWebvttCue cue : cues) {
            if (cue.startTime <= timeUs && timeUs < cue.endTime) {
                active.add(cue);
            }
        }
        return active;
    }
}
