package jp.callevex.streaks_player.sample.simple_player.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.view.View;

import com.npaw.youbora.lib6.plugin.Plugin;
import com.npaw.youbora.lib6.streaks.StreaksAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jp.callevex.streaks_player.sample.simple_player.R;
import jp.melrovio.streaksplayer.enums.LifecycleEvent;
import jp.melrovio.streaksplayer.player.STRPlayBackController;
import jp.melrovio.streaksplayer.player.STRPlayerListener;
import testutil.LocalServer;

/**
 * MainActivity as a user starts it. Its three URLs reach a local server: http through the proxy
 * setting, https through a URL handler that this test installs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String MPD = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
            + " mediaPresentationDuration=\"PT1M0S\"><Period><AdaptationSet contentType=\"video\" mimeType=\"video/mp4\">"
            + "<Representation id=\"v1\" bandwidth=\"500000\" width=\"640\" height=\"360\" codecs=\"avc1.4d401e\"/>"
            + "</AdaptationSet></Period></MPD>";
    private static final String VOD = "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-PLAYLIST-TYPE:VOD\n"
            + "#EXTINF:6.0,\ns0.ts\n#EXTINF:6.0,\ns1.ts\n#EXT-X-ENDLIST\n";
    private static final String LIVE = "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:1\n"
            + "#EXTINF:6.0,\ns1.ts\n#EXTINF:6.0,\ns2.ts\n#EXTINF:6.0,\ns3.ts\n";
    private static final String DASH_PATH = "/wvmedia/clear/h264/tears/tears.mpd";
    private static final String VOD_PATH = "/1010qwoeiuryfg/sl.m3u8";
    private static final String LIVE_PATH = "/hls/live/2000341/test/master.m3u8";

    private static boolean handlerInstalled;
    private LocalServer server;
    private final List<LifecycleEvent> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        server.put(DASH_PATH, 200, MPD);
        server.put(VOD_PATH, 200, VOD);
        server.put(LIVE_PATH, 200, LIVE);
        int port = Integer.parseInt(server.url("").replaceAll(".*:", ""));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("test.https.port", String.valueOf(port));
        if (!handlerInstalled) {
            handlerInstalled = true;
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger("test.https.port"), u.getFile()).openConnection();
                }
            });
        }
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    private static Object field(Object target, String name) throws Exception {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private STRPlayBackController start(ActivityController<MainActivity> launch) throws Exception {
        launch.create();
        STRPlayBackController controller = (STRPlayBackController) field(launch.get(), "mPlaybackController");
        controller.addPlayerListener(new STRPlayerListener() {
            @Override
            public void onReceiveLifecycleEvent(LifecycleEvent event) {
                events.add(event);
            }
        });
        return controller;
    }

    @Test
    public void launchPreparesTheDashVodThenPlaysPausesAndReleases() throws Exception {
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class);
        STRPlayBackController controller = start(launch);
        MainActivity activity = launch.get();
        assertTrue(((Plugin) field(activity, "plugin")).getAdapter() instanceof StreaksAdapter);
        for (int id : new int[]{R.id.player_view, R.id.next, R.id.previous}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, activity.findViewById(jp.melrovio.streaksplayer.R.id.str_close).getVisibility());
        assertTrue(controller.getCurrentSource().getVideoUrl().endsWith(DASH_PATH));
        LocalServer.await(() -> events.contains(LifecycleEvent.READY));
        assertFalse(controller.isPlaying());

        launch.start().resume();
        assertTrue(controller.isPlaying());
        launch.pause();
        assertFalse(controller.isPlaying());
        launch.stop().destroy();
        assertEquals(LifecycleEvent.TERMINATE, events.get(events.size() - 1));
    }

    @Test
    public void nextAndPreviousMoveThroughTheSourcesWithoutWrapping() throws Exception {
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class);
        STRPlayBackController controller = start(launch);
        launch.start().resume();
        MainActivity activity = launch.get();
        String[] order = {DASH_PATH, VOD_PATH, LIVE_PATH, LIVE_PATH, VOD_PATH, DASH_PATH, DASH_PATH};
        int[] buttons = {0, R.id.next, R.id.next, R.id.next, R.id.previous, R.id.previous, R.id.previous};
        for (int i = 0; i < order.length; i++) {
            if (buttons[i] != 0) {
                events.clear();
                activity.findViewById(buttons[i]).performClick();
            }
            assertTrue(controller.getCurrentSource().getVideoUrl().endsWith(order[i]));
            if (i == 3 || i == 6) {
                assertTrue(events.isEmpty());
            } else {
                // prepared: a timeline, then ready (playing or paused)
                LocalServer.await(() -> events.lastIndexOf(LifecycleEvent.TIMELINE_UPDATE) >= 0 && events.subList(
                        events.lastIndexOf(LifecycleEvent.TIMELINE_UPDATE), events.size()).stream().anyMatch(
                        e -> e == LifecycleEvent.PLAY || e == LifecycleEvent.PAUSE));
            }
        }
        launch.pause().stop().destroy();
    }

    @Test
    public void closePartFinishesTheActivityAndOnlyErrorsAreLogged() throws Exception {
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class);
        start(launch);
        launch.start().resume();
        MainActivity activity = launch.get();
        activity.findViewById(jp.melrovio.streaksplayer.R.id.str_close).performClick();
        assertTrue(activity.isFinishing());

        STRPlayerListener listener = (STRPlayerListener) field(activity, "playerListener");
        ShadowLog.clear();
        for (LifecycleEvent event : LifecycleEvent.values()) {
            listener.onReceiveLifecycleEvent(event);
        }
        List<String> logged = ShadowLog.getLogsForTag(MainActivity.TAG).stream()
                .filter(l -> l.type == Log.ERROR).map(l -> l.msg).collect(Collectors.toList());
        assertEquals(List.of("SOURCE_ERROR", "DRM_ERROR", "ERROR", "DRM_UNSUPPORTED_ERROR"), logged);
        launch.pause().stop().destroy();
    }
}
