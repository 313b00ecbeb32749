/*
 * Runs STRThumbnailLoader over WebVTT sprite maps served by a local server or read from a
 * temporary file, then queries the STRThumbnail it reports by time. The listener records finished
 * thumbnails and failed URLs. load starts the loader and blocks until a thumbnail arrives,
 * asserting that exactly one was reported even when some URLs fail. cueAt reduces the first cue at
 * a time to "file#region" strings for comparison. The last test checks STRUtil.clearListItem
 * separately.
 */
package jp.melrovio.streaksplayer.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.melrovio.streaksplayer.model.STRThumbnailCue;
import jp.melrovio.streaksplayer.util.STRUtil;
import testutil.LocalServer;

/** Seek-bar thumbnails: WebVTT sprite maps from a local server and a local file, through STRThumbnailLoader. */
@RunWith(RobolectricTestRunner.class)
public class STRThumbnailLoaderTest {
    private LocalServer server;
    /**
     * One entry per onParseFinished call; load reads the first and expects no second.
     */
    private final List<STRThumbnail> finished = new ArrayList<>();
    private final List<String> failedUrls = new ArrayList<>();

    private final STRThumbnailLoader.STRThumbnailListener listener = new STRThumbnailLoader.STRThumbnailListener() {
        @Override
        public void onParseFinished(STRThumbnail thumbnail) {
            finished.add(thumbnail);
        }

        @Override
        public void onParseFailed(Exception e, String url) {
            failedUrls.add(url);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the loader on the main looper, advancing its clock through the retries. */
    private STRThumbnail load(String... urls) throws InterruptedException {
        STRThumbnailLoader loader = new STRThumbnailLoader();
        loader.addListener(listener);
        loader.execute(urls);
        LocalServer.await(() -> !finished.isEmpty());
        assertEquals(1, finished.size());
        return finished.get(0);
    }

    private static String cueAt(STRThumbnail thumbnail, long timeUs) {
        List<STRThumbnailCue> cues = thumbnail.getCues(timeUs);
        // Null when no cue covers timeUs; otherwise the first cue's file name and crwhi joined by
        // '#', so a cue without an #xywh fragment prints as "name#null".
        return cues.isEmpty() ? null : cues.get(0).fileName + "#" + cues.get(0).crwhi;
    }

    @Test
    public void servedAndLocalFilesGiveImageAndRegionForATime() throws Exception {
        // CRLF line endings, a NOTE block and a cue identifier line all appear here, and each must
        // be accepted by the parser.
        server.put("/a.vtt", 200, "WEBVTT\r\n\r\nNOTE sprite one\r\n\r\n"
                + "00:00:00.000 --> 00:00:05.000\r\nsprite1.jpg#xywh=0,0,160,90\r\n\r\n"
                + "cue-2\r\n00:00:05.000 --> 00:00:10.000\r\nsprite1.jpg#xywh=160,0,160,90\r\n");
        // A leading byte order mark and timestamps without hours: 01:00.000 to 01:30.500 covers 60
        // to 90.5 s.
        server.put("/b.vtt", 200, "\uFEFFWEBVTT\n\n01:00.000 --> 01:30.500\nsprite2.jpg\n");
        File local = File.createTempFile("thumbs", ".vtt");
        local.deleteOnExit();
        // Written as a plain file path rather than a URL, so the loader is shown to read local
        // files as well.
        Files.write(local.toPath(), "WEBVTT\n\n00:02:00.000 --> 00:02:10.000\nlocal.jpg#xywh=1,2,3,4\n".getBytes(StandardCharsets.UTF_8));

        // The URLs are given out of time order; the cue order checked below comes from merging,
        // not from the argument order.
        STRThumbnail thumbnail = load(server.url("/b.vtt"), local.getPath(), server.url("/a.vtt"));

        assertTrue(failedUrls.isEmpty());
        assertEquals("sprite1.jpg#0,0,160,90", cueAt(thumbnail, 0));
        assertEquals("sprite1.jpg#160,0,160,90", cueAt(thumbnail, 7_000_000));
        // 90 s lies inside 60 to 90.5 s; that cue has no region fragment.
        assertEquals("sprite2.jpg#null", cueAt(thumbnail, 90_000_000));
        // 90.5 s is the cue's end time, and no cue covers it, so the end is exclusive.
        assertNull(cueAt(thumbnail, 90_500_000));
        // 125 s falls in the local file's cue from 120 to 130 s.
        assertEquals("local.jpg#1,2,3,4", cueAt(thumbnail, 125_000_000));
        // cues are merged in time order, each keeps the URL of its file
        assertEquals(server.url("/b.vtt"), thumbnail.getAllCues().get(2).baseUrl);
        // The event times begin with the a.vtt boundaries 0, 5 and 10 s: the next one after 0 is
        // at index 1, and the next after 5 s is 10 s.
        assertEquals(1, thumbnail.getNextEventTimeIndex(0));
        assertEquals(10_000_000, thumbnail.getEventTime(thumbnail.getNextEventTimeIndex(5_000_000)));
    }

    @Test
    public void missingFileAndBadHeaderReachTheErrorPath() throws Exception {
        server.put("/good.vtt", 200, "WEBVTT\n\n00:00.000 --> 00:05.000\ns.jpg#xywh=0,0,1,1\n");
        // The first line is not the WEBVTT header, so the file is rejected although its cue line
        // is well formed.
        server.put("/bad.vtt", 200, "NOT A WEBVTT FILE\n\n00:00.000 --> 00:05.000\nx.jpg\n");

        STRThumbnail thumbnail = load(server.url("/good.vtt"), server.url("/missing.vtt"), server.url("/bad.vtt"));

        // Failures are reported once per URL, not once per attempt.
        assertEquals(2, failedUrls.size());
        assertTrue(failedUrls.contains(server.url("/missing.vtt")));
        assertTrue(failedUrls.contains(server.url("/bad.vtt")));
        // the file that loaded still gives its cues; each failed file was tried 1 + 3 times
        assertEquals("s.jpg#0,0,1,1", cueAt(thumbnail, 1_000_000));
        // server.requests records every request path, so each retry appears as its own entry.
        assertEquals(4, server.requests.stream().filter(r -> r.endsWith("/missing.vtt")).count());
    }

    @Test
    public void clearingListenersRemovesTheLastOneToo() {
        List<String> listeners = new ArrayList<>(Arrays.asList("a", "b", "c", "d"));
        // Removing index 0 together with the last index 3 leaves the middle two in their order.
        STRUtil.clearListItem(Arrays.asList(0, 3), listeners);
        assertEquals(Arrays.asList("b", "c"), listeners);
    }
}
