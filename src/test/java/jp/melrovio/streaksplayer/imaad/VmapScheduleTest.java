/*
 * Loads VMAP documents from a local server through VmapLoader and VmapDispatcher, with either
 * outcome stored in the single result slot. On success the test drives the dispatcher's
 * ContentProgressTracker, changing the position that the progress supplier reports and idling the
 * main looper, and records which ad tags are requested at which offsets. The tracker is given a
 * listener and options, then started, before any playTo call. A second test expects a VMAP that
 * cannot be loaded to end in FAILED_TO_REQUEST_ADS after reaching the server.
 */
package jp.melrovio.streaksplayer.imaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import testutil.LocalServer;

/** The VMAP ad schedule: VmapLoader, VmapDispatcher and ContentProgressTracker against a local server. */
@RunWith(RobolectricTestRunner.class)
public class VmapScheduleTest {

    private LocalServer server;
    /**
     * Holds either an AdLoadError or a VmapResult; load waits until it is non-null, and each test
     * calls load once.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();
    /**
     * The position the progress supplier reports on each call, set by playTo.
     */
    private long positionMs;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private VmapDispatcher load(String path) throws InterruptedException {
        VmapDispatcher dispatcher = new VmapDispatcher();
        dispatcher.addListener(new VmapDispatcher.AdResultListener() {
            @Override
            public void onFailure(AdLoadError failure) {
                result.set(failure);
            }

            @Override
            public void onSucceed(VmapDispatcher.VmapResult vmapResult) {
                result.set(vmapResult);
            }
        });
        VmapLoader loader = new VmapLoader("test-agent");
        loader.setVmapUrl(server.url(path));
        // The supplier reports positionMs out of 600,000 ms (10 minutes) of content.
        dispatcher.startLoading(loader, () -> new VideoProgressUpdate(positionMs, 600000));
        LocalServer.await(() -> result.get() != null);
        return dispatcher;
    }

    private void playTo(long ms) {
        positionMs = ms;
        // Sets the position first, then gives the tracker's scheduled checks 300 ms of looper time
        // to see it.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void asksForPreRollAtStartAndMidRollOncePastItsOffset() throws Exception {
        server.put("/vmap.xml", 200, "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
                + "<vmap:AdBreak timeOffset=\"start\" breakType=\"linear\" breakId=\"pre\"><vmap:AdSource>"
                + "<vmap:AdTagURI templateType=\"vast3\">" + server.url("/pre.xml") + "</vmap:AdTagURI></vmap:AdSource></vmap:AdBreak>"
                + "<vmap:AdBreak timeOffset=\"00:00:30\" breakType=\"linear\" breakId=\"mid\"><vmap:AdSource>"
                + "<vmap:AdTagURI templateType=\"vast3\">" + server.url("/mid.xml") + "</vmap:AdTagURI></vmap:AdSource></vmap:AdBreak>"
                + "<vmap:AdBreak timeOffset=\"end\" breakType=\"linear\" breakId=\"post\"><vmap:AdSource>"
                + "<vmap:AdTagURI templateType=\"vast3\">" + server.url("/post.xml") + "</vmap:AdTagURI></vmap:AdSource></vmap:AdBreak>"
                + "</vmap:VMAP>");
        VmapDispatcher dispatcher = load("/vmap.xml");
        // The offsets map as follows: "start" becomes 0, 00:00:30 becomes 30, and "end" becomes
        // -1.
        assertEquals(Arrays.asList(0f, 30f, -1f), ((VmapDispatcher.VmapResult) result.get()).getCueTimes());

        List<String> fetched = new ArrayList<>();
        ContentProgressTracker tracker = dispatcher.getProgressTracker();
        // Records each request as "offset #index [tags]".
        tracker.setListener((offset, index, tags) -> fetched.add(offset + " #" + index + " " + tags));
        tracker.setContentPosition(4000, 8000);
        tracker.setPlaybackOptions(0, -1, -1, false);
        tracker.start();
        playTo(0);
        // At position 0 only the pre-roll tag is requested, as break #0.
        assertEquals(Arrays.asList("0.0 #0 [" + server.url("/pre.xml") + "]"), fetched);

        playTo(10000);
        // At 10 s no further break is due, so the count stays at 1.
        assertEquals(1, fetched.size());
        playTo(31000);
        // Past the 30 s offset the mid-roll is requested once as break #1; the "end" break is not
        // requested during playback.
        assertEquals(Arrays.asList("0.0 #0 [" + server.url("/pre.xml") + "]",
                "30.0 #1 [" + server.url("/mid.xml") + "]"), fetched);
        tracker.release();
    }

    @Test
    public void vmapThatFailsToLoadReachesFailure() throws Exception {
        load("/missing.xml");
        AdLoadError failure = (AdLoadError) result.get();
        // A failed VMAP request surfaces as FAILED_TO_REQUEST_ADS in the error carried by the
        // AdLoadError.
        assertEquals(AdError.AdErrorCode.FAILED_TO_REQUEST_ADS, failure.getError().getErrorCode());
        // The request did reach the server, so the failure came from its response rather than from
        // no request being made.
        assertFalse(server.requests.isEmpty());
    }
}
