package jp.melrovio.streaksplayer.imaad;

import android.os.SystemClock;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import jp.melrovio.streaksplayer.player.AdParams;

/**
 * Schedules the ad breaks of a cue map against content progress: it asks for a break's ad tags
 * (fetchAd) once the playhead comes within the prefetch time of its cue, asks to show it (playAd)
 * when the playhead reaches the cue and the ad has started, and cancels a fetched break that the
 * playhead leaves or whose ad does not start in time. Cue times are seconds: 0 is the pre-roll and
 * -1, always last, the post-roll, which content completion fires.
 */
public class AdPlayback {

    /**
     * Receives the break requests. The group index is the break's position in the cue map.
     */
    public interface CurrentPositionProvider {
        void cancelAd(float time, int adIndex);

        void fetchAd(float time, int adIndex, List<String> adUrls);

        void noAdAtPositionDiscontinuity();

        void playAd(float time, int index);
    }

    // Group states.
    private static final int STATE_WAITING = 0;
    private static final int STATE_FETCHED = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PLAYED = 4;
    private static final int STATE_CANCELLED = 5;

    /** A backward move larger than this, or a forward one larger than the next, is a seek. */
    private static final float SEEK_BACK_SEC = 0.5f;
    private static final float SEEK_FORWARD_SEC = 2f;

    private final float[] times;
    private final List<List<String>> adUrls;
    private final int[] states;
    /** Elapsed realtime at which a fetched break reached its cue; -1 while not reached. */
    private final long[] reachedAtMs;

    private CurrentPositionProvider listener;
    private long prefetchMillis = 4000;
    private int mediaLoadTimeoutMillis = AdParams.DEFAULT_MEDIA_LOAD_TIMEOUT_MILLIS;
    private int reuseMode = AdParams.REUSE_NEVER;
    private double nextAdPositionSec = -1;
    private double contentResumeSec = -1;
    private boolean skipPreRoll;
    private boolean reusedOnce;
    private boolean contentComplete;
    private float lastPositionSec = -1;
    private int currentAdGroupIndex = -1;
    private boolean released;

    public AdPlayback(SortedMap<Float, List<String>> adUrlsByTime) {
        int count = adUrlsByTime.size();
        times = new float[count];
        adUrls = new ArrayList<>(count);
        states = new int[count];
        reachedAtMs = new long[count];
        int i = 0;
        for (Map.Entry<Float, List<String>> entry : adUrlsByTime.entrySet()) {
            times[i] = entry.getKey();
            adUrls.add(entry.getValue());
            reachedAtMs[i] = -1;
            i++;
        }
    }

    public void setListener(CurrentPositionProvider listener) {
        this.listener = listener;
    }

    public void setTimeouts(long prefetchMillis, int mediaLoadTimeoutMillis) {
        this.prefetchMillis = prefetchMillis;
        this.mediaLoadTimeoutMillis = mediaLoadTimeoutMillis;
    }

    /**
     * Breaks before nextAdPositionSec (other than the pre-roll) count as played, since playback
     * starts past them; skipPreRoll does the same for the pre-roll.
     */
    public void setPlaybackOptions(int reuseMode, double nextAdPositionSec, double contentResumeSec,
                                   boolean skipPreRoll) {
        this.reuseMode = reuseMode;
        this.nextAdPositionSec = nextAdPositionSec;
        this.contentResumeSec = contentResumeSec;
        this.skipPreRoll = skipPreRoll;
        for (int i = 0; i < times.length; i++) {
            if (times[i] == 0 && skipPreRoll) {
                states[i] = STATE_PLAYED;
            } else if (times[i] > 0 && times[i] < nextAdPositionSec) {
                states[i] = STATE_PLAYED;
            }
        }
    }

    public void setAdIndex(int adGroupIndex) {
        currentAdGroupIndex = adGroupIndex;
    }

    public void updateProgress(float currentSec, float durationSec) {
        if (released || currentSec < 0) {
            return;
        }
        float last = lastPositionSec;
        lastPositionSec = currentSec;
        boolean discontinuity = last < 0
                || currentSec < last - SEEK_BACK_SEC || currentSec > last + SEEK_FORWARD_SEC;
        if (discontinuity) {
            onDiscontinuity(last, currentSec);
        } else {
            int next = nextWaitingCue();
            if (next != -1 && (times[next] * 1000 - prefetchMillis) <= currentSec * 1000) {
                fetch(next);
            }
        }
        checkCuesReached(currentSec);
    }

    /**
     * A seek (or the first position) cancels the fetched breaks the playhead left, reopens played
     * breaks as the reuse mode allows, then fetches the last break passed over; without one, the
     * next break when within the prefetch time, and otherwise reports that no ad applies here.
     */
    private void onDiscontinuity(float fromSec, float toSec) {
        for (int i = 0; i < times.length; i++) {
            if ((states[i] == STATE_FETCHED || states[i] == STATE_STARTED) && times[i] != -1
                    && toSec * 1000 < times[i] * 1000 - prefetchMillis) {
                states[i] = STATE_WAITING;
                reachedAtMs[i] = -1;
                if (listener != null) {
                    listener.cancelAd(times[i], i);
                }
            }
        }
        if (fromSec >= 0 && toSec < fromSec) {
            boolean reuse = reuseMode == AdParams.REUSE_EVERY_TIME
                    || (reuseMode == AdParams.REUSE_ONCE_IF_REWIND_START_POS && !reusedOnce && toSec <= Math.max(contentResumeSec, 0));
            if (reuse) {
                reusedOnce = true;
                for (int i = 0; i < times.length; i++) {
                    boolean preRollSkipped = times[i] == 0 && skipPreRoll;
                    if (states[i] == STATE_PLAYED && times[i] >= toSec && !preRollSkipped) {
                        states[i] = STATE_WAITING;
                    }
                }
            }
        }
        int passed = -1;
        for (int i = 0; i < times.length; i++) {
            if (times[i] != -1 && times[i] <= toSec && states[i] == STATE_WAITING) {
                if (passed != -1) {
                    // Only the last break passed over plays.
                    states[passed] = STATE_PLAYED;
                }
                passed = i;
            }
        }
        if (passed != -1) {
            fetch(passed);
            return;
        }
        int next = nextWaitingCue();
        if (next != -1 && (times[next] * 1000 - prefetchMillis) <= toSec * 1000) {
            fetch(next);
        } else if (!hasActiveBreak() && listener != null) {
            listener.noAdAtPositionDiscontinuity();
        }
    }

    private void checkCuesReached(float currentSec) {
        for (int i = 0; i < times.length; i++) {
            boolean reached = times[i] == -1 ? contentComplete : times[i] <= currentSec;
            if (reached) {
                onCueReached(i);
            }
        }
    }

    private void onCueReached(int i) {
        if (states[i] == STATE_STARTED) {
            states[i] = STATE_PLAYING;
            if (listener != null) {
                listener.playAd(times[i], i);
            }
        } else if (states[i] == STATE_FETCHED) {
            long now = SystemClock.elapsedRealtime();
            if (reachedAtMs[i] == -1) {
                reachedAtMs[i] = now;
            } else if (now - reachedAtMs[i] >= mediaLoadTimeoutMillis) {
                // The ad never started in time.
                states[i] = STATE_CANCELLED;
                if (listener != null) {
                    listener.cancelAd(times[i], i);
                }
            }
        }
    }

    /** The first waiting break after the playhead's breaks, the post-roll excluded. */
    private int nextWaitingCue() {
        for (int i = 0; i < times.length; i++) {
            if (times[i] != -1 && states[i] == STATE_WAITING) {
                return i;
            }
        }
        return -1;
    }

    private boolean hasActiveBreak() {
        for (int state : states) {
            if (state == STATE_FETCHED || state == STATE_STARTED || state == STATE_PLAYING) {
                return true;
            }
        }
        return false;
    }

    private void fetch(int i) {
        states[i] = STATE_FETCHED;
        reachedAtMs[i] = -1;
        if (listener != null) {
            listener.fetchAd(times[i], i, adUrls.get(i));
        }
    }

    private int indexOf(float time) {
        for (int i = 0; i < times.length; i++) {
            if (Float.compare(times[i], time) == 0) {
                return i;
            }
        }
        return -1;
    }

    /** The ad of the break at time was cancelled by the player. */
    public void cancelAd(float time) {
        int i = indexOf(time);
        if (i != -1) {
            states[i] = STATE_CANCELLED;
        }
    }

    /** The break at time is over. */
    public void finishAd(float time) {
        int i = indexOf(time);
        if (i != -1) {
            states[i] = STATE_PLAYED;
        }
    }

    /** The ad of the break at time started playing; it is shown once the playhead is at the cue. */
    public void startAd(float time) {
        if (released) {
            return;
        }
        int i = indexOf(time);
        if (i == -1) {
            i = currentAdGroupIndex;
        }
        if (i < 0 || i >= times.length) {
            return;
        }
        if (states[i] == STATE_FETCHED || states[i] == STATE_STARTED) {
            states[i] = STATE_STARTED;
            boolean reached = times[i] == -1 ? contentComplete
                    : lastPositionSec >= 0 && times[i] <= lastPositionSec;
            if (reached) {
                onCueReached(i);
            }
        } else if (states[i] == STATE_PLAYING && listener != null) {
            // The next ad of the same break.
            listener.playAd(times[i], i);
        }
    }

    /** Content ended: the post-roll, if any, is asked for. */
    public void onContentComplete() {
        if (released) {
            return;
        }
        contentComplete = true;
        int last = times.length - 1;
        if (last >= 0 && times[last] == -1 && states[last] == STATE_WAITING) {
            fetch(last);
        }
    }

    public void release() {
        released = true;
        listener = null;
    }

    /** Cue times and whether each break was played; null without breaks. */
    public Pair<float[], boolean[]> getAdPlaybackStatus() {
        if (times.length == 0) {
            return null;
        }
        boolean[] played = new boolean[times.length];
        for (int i = 0; i < times.length; i++) {
            played[i] = states[i] == STATE_PLAYED;
        }
        return Pair.create(times.clone(), played);
    }

    /**
     * Cue times and, per break, 1 while waiting, 2 while fetched or playing, 3 once finished
     * (played or cancelled); null without breaks.
     */
    public Pair<float[], int[]> getPostRollStatus() {
        if (times.length == 0) {
            return null;
        }
        int[] status = new int[times.length];
        for (int i = 0; i < times.length; i++) {
            switch (states[i]) {
                case STATE_WAITING:
                    status[i] = 1;
                    break;
                case STATE_PLAYED:
                case STATE_CANCELLED:
                    status[i] = 3;
                    break;
                default:
                    status[i] = 2;
                    break;
            }
        }
        return Pair.create(times.clone(), status);
    }
}
