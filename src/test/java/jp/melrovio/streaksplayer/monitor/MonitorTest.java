/*
 * Tests the player's monitoring beacons against a local HTTP server. The first test builds a
 * controller with a monitor adapter and plays a 12 s HLS VOD. It checks the query strings of the
 * start, playhead, pause, resume and end beacons while the pause path answers 500. The second test
 * attaches a composite monitor to a composite VOD player and checks that it stamps canplaythrough.
 * The third test sends two beacons through one requester and checks that each callback gets its
 * own result.
 */
package jp.melrovio.streaksplayer.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.model.STRMetrics;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.player.CompositeVODVideoPlayer;
import jp.melrovio.streaksplayer.player.CompositeVODVideoPlayerTest;
import jp.melrovio.streaksplayer.player.PlaybackParams;
import jp.melrovio.streaksplayer.player.PlayerDataSourceProvider;
import jp.melrovio.streaksplayer.player.PlayerParams;
import jp.melrovio.streaksplayer.player.STRPlayBackController;
import testutil.LocalServer;

/** A controller built with a monitor sends its beacons to the adapter's host while it plays. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    @Test
    public void beaconsCarryPlayerValuesAndAFailingServerIsRetriedWhilePlaybackGoesOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalServer server = LocalServer.start();
        // Two 6 s segments and an end tag give 12 s of content, which the pause beacon's
        // duration=12 asserts below.
        server.put("/vod.m3u8", 200, "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXTINF:6.0,\ns0.ts\n#EXTINF:6.0,\ns1.ts\n#EXT-X-ENDLIST\n");
        // Every event path answers 200 with an empty body except pause, which is put afterwards
        // with 500 so each pause beacon fails.
        for (String event : new String[] {"start", "playhead", "resume", "end"}) {
            server.put("/mon/" + event, 200, "");
        }
        server.put("/mon/pause", 500, "down");
        STRPlayBackController controller = new STRPlayBackController.Builder(context)
                .setUseMonitor(true, new MonitorLoader.MonitorInfoAdapter() {
                    @Override
                    public String getHost() {
                        // The host is the /mon path of the local server, so beacon URIs start with
                        // /mon/<event>? and beacons() can pick them out.
                        return server.url("/mon");
                    }

                    @Override
                    public Map<String, Object> getInfo() {
                        return Map.of("app", "test");
                    }
                }).build();
        controller.createPlayer(new PlayerParams().surfaceView(new SurfaceView(context)));
        STRSource source = new STRSource(server.url("/vod.m3u8"), DeliveryMethod.HLS);
        // One playhead beacon a second, in session s1; the host comes from the adapter.
        source.setMetrics(new STRMetrics(null, "s1", 0, 1, 0));
        controller.setSource(source);
        controller.prepare();
        // The start beacon must arrive exactly once and carry both the adapter's info and the
        // session given in the metrics.
        LocalServer.await(() -> beacons(server, "/mon/start").size() == 1);
        assertTrue(beacons(server, "/mon/start").get(0).contains("app=test"));
        assertTrue(beacons(server, "/mon/start").get(0).contains("session=s1"));

        // Idling the main looper 2500 ms moves playback on; at one playhead beacon a second, the
        // wait below can expect at least two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        controller.pause();
        LocalServer.await(() -> beacons(server, "/mon/playhead").size() >= 2 && !beacons(server, "/mon/pause").isEmpty());
        String pause = beacons(server, "/mon/pause").get(0);
        // The playhead value is whole seconds: for example, a position of 2500 ms gives 2500 /
        // 1000 = 2, so the beacon must contain playhead=2.
        assertTrue(pause, pause.contains("playhead=" + controller.getCurrentMsPosition() / 1000));
        assertTrue(pause, pause.contains("duration=12"));

        // The failing pause beacon is sent four times (three retries), and playback goes on to the end.
        LocalServer.await(() -> beacons(server, "/mon/pause").size() == 4);
        // Resuming only after all four attempts keeps the pause count fixed and yields the single
        // resume beacon checked below.
        controller.play();
        // Ten more seconds of looper time cover the rest of the 12 s content, so the end beacon is
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        LocalServer.await(() -> beacons(server, "/mon/end").size() == 1);
        // Still four after the end: no pause attempt follows the retries.
        assertEquals(4, beacons(server, "/mon/pause").size());
        assertEquals(1, beacons(server, "/mon/resume").size());
        assertTrue(beacons(server, "/mon/end").get(0).contains("ended="));
        controller.release();
        server.stop();
    }

    @Test
    public void compositeMonitorStampsCanplaythroughWhenTheContentIsReadyAfterBuffering() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalServer server = LocalServer.start();
        server.put("/vod.m3u8", 200, "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,\ns0.ts\n#EXT-X-ENDLIST\n");
        PlayerDataSourceProvider sources = new PlayerDataSourceProvider("test", context, PlaybackParams::new);
        // The helper builds content and ad players of the composite player's own, with no ad
        // listener.
        CompositeVODVideoPlayer player = CompositeVODVideoPlayerTest.build(context, sources, null);
        CompositeVideoPlayerMonitor monitor = new CompositeVideoPlayerMonitor(context, null, "test");
        // The monitor is attached before prepare so that it follows the player from loading to
        // ready.
        monitor.setPlayer(player);
        player.prepare(sources.createAdMediaSourceFactory().createMediaSource(Uri.parse(server.url("/vod.m3u8"))));
        player.init(null, false);
        LocalServer.await(() -> player.getVideoPlayer().f() == 3);

        // Only the key's presence is checked, not its stamped value.
        assertTrue(monitor.values.containsKey("canplaythrough"));
        monitor.release();
        player.release();
        server.stop();
    }

    @Test
    public void overlappingSendsOfOneRequesterEachReachTheirOwnCallback() throws Exception {
        LocalServer server = LocalServer.start();
        server.put("/mon/start", 200, "");
        server.put("/mon/pause", 500, "down");
        // One requester serves both sends below: start answers 200, pause 500.
        MonitorRequester requester = new MonitorRequester(server.url("/mon"), "test");
        // A copy-on-write list lets callbacks append while the test thread polls its size.
        List<String> results = new CopyOnWriteArrayList<>();
        requester.send("start", Map.of(), new MonitorRequester.RequestCallback() {
            @Override
            public void onSuccess() {
                results.add("start ok");
            }

            @Override
            public void onFailure() {
                results.add("start failed");
            }
        });
        // The pause is retried for seconds, long after the start has been answered.
        requester.send("pause", Map.of(), new MonitorRequester.RequestCallback() {
            @Override
            public void onSuccess() {
                results.add("pause ok");
            }

            @Override
            public void onFailure() {
                results.add("pause failed");
            }
        });
        LocalServer.await(() -> results.size() == 2);
        // Start is answered at once while pause is reported only after its retries, so the order
        // is fixed.
        assertEquals(List.of("start ok", "pause failed"), results);
        server.stop();
    }

    private static List<String> beacons(LocalServer server, String path) {
        // Appending "?" makes a path match only beacons with a query string and not longer paths
        // sharing its prefix.
        return server.uris.stream().filter(u -> u.startsWith(path + "?")).collect(Collectors.toList());
    }
}
