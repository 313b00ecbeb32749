/*
 * Runs STRPlayBackController under Robolectric against HLS and DASH playlists that a LocalServer
 * serves. setUp starts the server, builds the controller, registers one listener and creates a
 * player that allows one retry. Each test then sets a source or media, calls prepare and waits
 * with LocalServer.await for a lifecycle event or a server request before it asserts. The listener
 * only appends each callback's argument to a list, so assertions read what the controller reported
 * and in what order. tearDown releases the controller before it stops the server.
 */
package jp.melrovio.streaksplayer.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testutil.LocalServer.advance;

import android.content.Context;
import android.view.SurfaceView;

import com.google.android.exoplayer2.StreaksExoPlaybackException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.enums.DrmType;
import jp.melrovio.streaksplayer.enums.LifecycleEvent;
import jp.melrovio.streaksplayer.model.KeySystems;
import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.model.STRMeta;
import jp.melrovio.streaksplayer.model.STRSelectionOverride;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.model.STRSwitchableTrackGroup;
import testutil.LocalServer;

/** The controller driving a session over sources that a local server serves. */
@RunWith(RobolectricTestRunner.class)
public class STRPlayBackControllerTest {
    /** Two 6 s segments, an EXT-X-DATERANGE at the start. */
    static final String VOD = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-PLAYLIST-TYPE:VOD\n"
            + "#EXT-X-PROGRAM-DATE-TIME:2026-01-01T00:00:00.000Z\n"
            + "#EXT-X-DATERANGE:ID=\"ad1\",CLASS=\"com.example\",START-DATE=\"2026-01-01T00:00:01.000Z\",DURATION=5.0\n"
            + "#EXTINF:6.0,\ns0.ts\n#EXTINF:6.0,\ns1.ts\n#EXT-X-ENDLIST\n";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each list collects one kind of listener callback; JUnit makes a new instance for each test,
     * so every test starts with empty lists.
     */
    final List<LifecycleEvent> events = new ArrayList<>();
    final List<String> fallbacks = new ArrayList<>();
    final List<String> failedLoads = new ArrayList<>();
    final List<STRMeta> metas = new ArrayList<>();
    final List<StreaksExoPlaybackException> errors = new ArrayList<>();
    final List<Long> liveEdge = new ArrayList<>();
    LocalServer server;
    STRPlayBackController controller;

    /**
     * The listener records and does not check; a fallback is stored as "failed -> next" so that
     * one string comparison checks both URLs and their order.
     */
    final STRPlayerListener listener = new STRPlayerListener() {
        @Override
        public void onReceiveLifecycleEvent(LifecycleEvent event) {
            events.add(event);
        }

        @Override
        public void onPlayerError(StreaksExoPlaybackException error) {
            errors.add(error);
        }

        @Override
        public void onFallBackExecuted(String failedUrl, String nextUrl) {
            fallbacks.add(failedUrl + " -> " + nextUrl);
        }

        @Override
        public void onLoadFailed(String url, Throwable error) {
            failedLoads.add(url);
        }

        @Override
        public void onDetectMetadata(STRMeta meta) {
            metas.add(meta);
        }

        @Override
        public void onReachToLiveEdge(long remainingMs) {
            liveEdge.add(remainingMs);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        controller = new STRPlayBackController.Builder(context).build();
        controller.addPlayerListener(listener);
        // retrySetting(1, 100) gives the single retry that the fallback test counts; tests that
        // need other player settings call createPlayer again.
        controller.createPlayer(new PlayerParams().surfaceView(new SurfaceView(context)).retrySetting(1, 100));
    }

    @After
    public void tearDown() {
        // The lifecycle test calls release itself as well, so release runs twice there.
        controller.release();
        server.stop();
    }

    /**
     * Builds an HLS source on this test's server, so a test only has to put the path before
     * preparing.
     */
    STRSource hls(String path) {
        return new STRSource(server.url(path), DeliveryMethod.HLS);
    }

    @Test
    public void playsPausesSeeksEndsAndReleases() throws Exception {
        server.put("/vod.m3u8", 200, VOD);
        // autoPlay is off so the test can check that READY leaves the player paused until play is
        // called.
        controller.getCurrentPlaybackParams().autoPlay(false);
        controller.setSource(hls("/vod.m3u8"));
        controller.prepare();
        LocalServer.await(() -> events.contains(LifecycleEvent.READY));
        // Two 6 s segments give 12000 ms.
        assertEquals(12000, controller.getMsDuration());
        assertFalse(controller.isPlaying());

        controller.play();
        advance(2000);
        assertTrue(controller.isPlaying());
        // From position 0, 2000 ms of advanced time is expected to give 2000 ms; after pause the
        // position must stay there.
        assertEquals(2000, controller.getCurrentMsPosition());
        controller.pause();
        advance(1000);
        assertFalse(controller.isPlaying());
        assertEquals(2000, controller.getCurrentMsPosition());

        // Seeking to 10000 leaves 2000 ms of the 12000 ms stream, so 3000 ms of playing is enough
        // to reach the end and raise END and both completion events.
        controller.seekTo(10000);
        controller.play();
        advance(3000);
        assertTrue(events.containsAll(List.of(LifecycleEvent.BUFFERING, LifecycleEvent.PLAY, LifecycleEvent.PAUSE,
                LifecycleEvent.END, LifecycleEvent.CONTENT_COMPLETE, LifecycleEvent.ALL_COMPLETE)));
        // The single EXT-X-DATERANGE in VOD must yield exactly one metadata callback.
        assertEquals(1, metas.size());

        controller.release();
        // TERMINATE must come last, after END and the completion events.
        assertEquals(LifecycleEvent.TERMINATE, events.get(events.size() - 1));
    }

    @Test
    public void fallsBackToTheNextSourceThenReportsSourceError() throws Exception {
        server.put("/ok.m3u8", 200, VOD);
        // /missing.m3u8 is never put on the server, so its load fails and the controller falls
        // back to /ok.m3u8.
        ArrayList<STRSource> sources = new ArrayList<>(List.of(hls("/missing.m3u8"), hls("/ok.m3u8")));
        controller.setMedia(new STRMedia(sources));
        controller.prepare();
        LocalServer.await(() -> events.contains(LifecycleEvent.READY));
        // Exactly one fallback is expected, from the missing URL to the working one.
        assertEquals(List.of(server.url("/missing.m3u8") + " -> " + server.url("/ok.m3u8")), fallbacks);
        assertTrue(controller.isPlaying());

        // a refused connection is retried once, as retrySetting allows, before the error is reported
        LocalServer closed = LocalServer.start();
        // A URL taken from a server that is then stopped points at a port that refuses
        // connections.
        String refused = closed.url("/closed.m3u8");
        closed.stop();
        events.clear();
        // /gone.m3u8 also fails on the main server, so the controller falls back to the refused
        // source, which has no source after it.
        controller.setMedia(new STRMedia(new ArrayList<>(List.of(hls("/gone.m3u8"), new STRSource(refused, DeliveryMethod.HLS)))));
        controller.prepare();
        LocalServer.await(() -> events.contains(LifecycleEvent.SOURCE_ERROR));
        assertEquals(1, errors.size());
        // Only loads of the refused URL are counted: the first attempt plus one retry make two
        // entries.
        assertEquals(List.of(refused, refused), failedLoads.stream().filter(refused::equals).collect(Collectors.toList()));
    }

    @Test
    public void widevineSourceRequestsItsLicenceWithTheGivenHeaders() throws Exception {
        // String.replace inserts the key tag before both #EXTINF lines, so both segments carry the
        // same key URI.
        server.put("/drm.m3u8", 200, VOD.replace("#EXTINF", "#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"skd://k1\"\n#EXTINF"));
        server.put("/license", 200, "key");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Token", "t1");
        KeySystems keys = new KeySystems.Builder().licenseUrl(server.url("/license")).drmType(DrmType.WIDE_VINE)
                .licenseRequestProperties(headers).build();
        controller.setSource(new STRSource(server.url("/drm.m3u8"), DeliveryMethod.HLS, keys));
        controller.prepare();
        // The licence request is a POST; waiting on the server's request log makes the test
        // independent of any player event.
        LocalServer.await(() -> server.requests.stream().anyMatch(r -> r.startsWith("POST /license")));
        // The header given through licenseRequestProperties must reach the licence server with its
        // value unchanged.
        assertEquals("t1", server.lastHeaders.getFirst("X-Token"));
    }

    @Test
    public void liveSourceReportsLiveAndTheLiveEdge() throws Exception {
        // With no #EXT-X-ENDLIST the playlist is live; ten 6 s segments make a 60 s window.
        StringBuilder live = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:100\n"
                + "#EXT-X-PROGRAM-DATE-TIME:2026-01-01T00:00:00.000Z\n");
        for (int i = 0; i < 10; i++) {
            live.append("#EXTINF:6.0,\ns").append(i).append(".ts\n");
        }
        server.put("/live.m3u8", 200, live.toString());
        controller.setSource(hls("/live.m3u8"));
        controller.prepare();
        LocalServer.await(() -> events.contains(LifecycleEvent.READY));
        assertTrue(controller.isLive());
        // The live-edge callback can come after READY, hence a second wait.
        LocalServer.await(() -> !liveEdge.isEmpty());
    }

    @Test
    public void aLicenceServerRefusalIsADrmError() throws Exception {
        server.put("/drm.m3u8", 200, VOD.replace("#EXTINF", "#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"skd://k1\"\n#EXTINF"));
        // A 403 from the licence URL is expected to raise DRM_ERROR along with one player error.
        server.put("/license", 403, "refused");
        KeySystems keys = new KeySystems.Builder().licenseUrl(server.url("/license")).drmType(DrmType.WIDE_VINE).build();
        controller.setSource(new STRSource(server.url("/drm.m3u8"), DeliveryMethod.HLS, keys));
        controller.prepare();
        LocalServer.await(() -> events.contains(LifecycleEvent.DRM_ERROR));
        assertEquals(5, errors.get(0).a);
    }

    @Test
    public void aChosenVideoTrackReachesThePlayer() throws Exception {
        // The two variants point at the same VOD playlist and differ only in bandwidth and
        // resolution; track 1 is the 1280x720 one.
        server.put("/master.m3u8", 200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nvod.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nvod.m3u8\n");
        server.put("/vod.m3u8", 200, VOD);
        controller.setSource(hls("/master.m3u8"));
        controller.prepare();
        LocalServer.await(() -> events.contains(LifecycleEvent.READY));
        // Group 0 is taken as the video group; its selection is replaced and the group is passed
        // back.
        STRSwitchableTrackGroup video = controller.getSelectedTrackGroups()[0];
        video.selection = new STRSelectionOverride(0, 1);
        controller.selectTrackGroups(new STRSwitchableTrackGroup[] {video});
        // A short advance lets the new selection take effect before it is read back.
        advance(100);
        assertArrayEquals(new int[] {1}, controller.getSelectedTrackGroups()[0].currentSelectedTrackIndex);
    }

    @Test
    public void viewportAndAudioLimitsLeaveOutTheTracksOverThem() throws Exception {
        // Video tracks are 360p at index 0 and 720p at index 1; audio tracks are a192 (2 channels)
        // at 0, a96 (6 channels) at 1 and a64 (2 channels) at 2.
        server.put("/vod.mpd", 200, "<MPD type=\"static\" mediaPresentationDuration=\"PT12S\"><Period>"
                + "<AdaptationSet contentType=\"video\" mimeType=\"video/mp4\">"
                + "<Representation id=\"v360\" bandwidth=\"500000\" width=\"640\" height=\"360\"/>"
                + "<Representation id=\"v720\" bandwidth=\"1500000\" width=\"1280\" height=\"720\"/></AdaptationSet>"
                + "<AdaptationSet contentType=\"audio\" mimeType=\"audio/mp4\">"
                + "<Representation id=\"a192\" bandwidth=\"192000\"><AudioChannelConfiguration value=\"2\"/></Representation>"
                + "<Representation id=\"a96\" bandwidth=\"96000\"><AudioChannelConfiguration value=\"6\"/></Representation>"
                + "<Representation id=\"a64\" bandwidth=\"64000\"><AudioChannelConfiguration value=\"2\"/></Representation>"
                + "</AdaptationSet></Period></MPD>");
        // This replaces the player from setUp. The 1000x500 viewport rules out 1280x720 and leaves
        // 640x360; the 100000 bit/s cap drops a192 and the two-channel cap drops a96, which leaves
        // a64 at index 2.
        controller.createPlayer(new PlayerParams().surfaceView(new SurfaceView(context)).viewportSize(1000, 500, true)
                .maxAudioBitrate(100000).maxAudioChannelCount(2));
        controller.setSource(new STRSource(server.url("/vod.mpd"), DeliveryMethod.MPEG_DASH));
        controller.prepare();
        LocalServer.await(() -> events.contains(LifecycleEvent.READY));
        STRSwitchableTrackGroup[] groups = controller.getSelectedTrackGroups();
        assertArrayEquals(new int[] {0}, groups[0].currentSelectedTrackIndex);
        assertArrayEquals(new int[] {2}, groups[1].currentSelectedTrackIndex);
    }

    @Test
    public void aPausedPositionStaysOnItsMediaTimeAsTheLiveWindowSlides() throws Exception {
        // The first window starts at media sequence 100 and second 00.
        server.put("/live.m3u8", 200, liveWindow(100, "00"));
        controller.getCurrentPlaybackParams().autoPlay(false);
        controller.setSource(hls("/live.m3u8"));
        controller.prepare();
        LocalServer.await(() -> events.contains(LifecycleEvent.READY));
        // With autoPlay off the position holds still, so any change can only come from the window
        // moving.
        long position = controller.getCurrentMsPosition();
        // the refreshed playlist has dropped its first 2 s segment
        server.put("/live.m3u8", 200, liveWindow(101, "02"));
        LocalServer.await(() -> controller.getCurrentMsPosition() != position);
        // The window now starts 2 s later, so the same media time lies 2000 ms nearer the window's
        // start.
        assertEquals(position - 2000, controller.getCurrentMsPosition());
    }

    /** Ten 2 s segments from the media sequence, the first starting at the second of 2026-01-01T00:00. */
    private static String liveWindow(int mediaSequence, String startSecond) {
        // The start second must equal twice the media sequence offset so that each segment keeps
        // its media time across refreshes; 101 with "02" follows 100 with "00".
        StringBuilder live = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + mediaSequence
                + "\n#EXT-X-PROGRAM-DATE-TIME:2026-01-01T00:00:" + startSecond + ".000Z\n");
        for (int i = 0; i < 10; i++) {
            // Segment names follow the media sequence, so s101 is the same segment in both
            // windows.
            live.append("#EXTINF:2.0,\ns").append(mediaSequence + i).append(".ts\n");
        }
        return live.toString();
    }
}
