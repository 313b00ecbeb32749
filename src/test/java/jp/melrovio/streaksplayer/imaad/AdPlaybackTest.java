/*
 * Drives AdPlayback with pre-roll, mid-roll and post-roll cues and records each listener call as a
 * string. Progress moves forward, back and to the content end, and the test checks the order of
 * fetch, cancel, play and "none" calls. Afterwards it checks the post-roll counter before and
 * after finishAd, and the played flag of each break.
 */
package jp.melrovio.streaksplayer.imaad;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cue rules CompositeVODVideoPlayer relies on: prefetch, show at the cue, cancel on seek, post-roll. */
@RunWith(RobolectricTestRunner.class)
public class AdPlaybackTest {

    /**
     * The ordered log of listener calls, shared by the listener callbacks and the final assertion.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void schedulesBreaksAgainstProgressSeeksAndContentEnd() {
        // Sorts the post-roll key -1 after every other cue and the rest in ascending order, giving
        // 0, 30, -1. The equals test comes first so that -1 compared with -1 returns 0.
        SortedMap<Float, List<String>> cues = new TreeMap<>((f0, f1) -> f0.equals(f1) ? 0
                : f0 == -1f ? 1 : f1 == -1f ? -1 : Float.compare(f0, f1));
        cues.put(0f, Collections.singletonList("pre"));
        cues.put(30f, Collections.singletonList("mid"));
        cues.put(-1f, Collections.singletonList("post"));
        AdPlayback playback = new AdPlayback(cues);
        playback.setListener(new AdPlayback.CurrentPositionProvider() {
            @Override
            public void cancelAd(float time, int adIndex) {
                calls.add("cancel " + time);
            }

            @Override
            public void fetchAd(float time, int adIndex, List<String> adUrls) {
                calls.add("fetch " + time + " #" + adIndex + " " + adUrls);
            }

            @Override
            public void noAdAtPositionDiscontinuity() {
                calls.add("none");
            }

            @Override
            public void playAd(float time, int index) {
                calls.add("play " + time);
            }
        });
        playback.setTimeouts(4000, 8000);
        playback.setPlaybackOptions(0, -1, -1, true);

        playback.updateProgress(0, 60); // pre-roll skipped, mid-roll 30 s away
        playback.updateProgress(26.5f, 60); // within the prefetch time
        playback.updateProgress(10, 60); // seek back: the fetched mid-roll is cancelled
        playback.updateProgress(26.5f, 60);
        // The mid-roll is started before position 30 is reported, so reaching the cue issues play
        // rather than another fetch.
        playback.startAd(30);
        playback.updateProgress(28, 60);
        playback.updateProgress(30, 60); // cue reached with the ad started
        playback.finishAd(30);
        // Content completion is what triggers the fetch of the post-roll, break #2.
        playback.onContentComplete();
        playback.startAd(-1);
        // Trace: 0 gives "none"; 26.5 fetches the mid-roll; 10 cancels it and gives "none"; 26.5
        // fetches it again; 28 adds nothing; 30 plays it; content completion fetches the
        // post-roll; startAd(-1) plays it.
        assertEquals(Arrays.asList("none", "fetch 30.0 #1 [mid]", "cancel 30.0", "none",
                "fetch 30.0 #1 [mid]", "play 30.0", "fetch -1.0 #2 [post]", "play -1.0"), calls);
        // The post-roll's third counter is 2 while that ad is playing and becomes 3 after
        // finishAd(-1).
        assertEquals(2, playback.getPostRollStatus().second[2]);
        playback.finishAd(-1);
        assertEquals(3, playback.getPostRollStatus().second[2]);
        boolean[] played = playback.getAdPlaybackStatus().second;
        // All three breaks count as played, including the pre-roll that was skipped at position 0.
        assertEquals("[true, true, true]", Arrays.toString(played));
    }
}
