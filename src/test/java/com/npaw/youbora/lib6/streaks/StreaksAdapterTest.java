package com.npaw.youbora.lib6.streaks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.LocalServer.advance;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.upstream.StreaksHttpDataSource.InvalidResponseCodeException;
import com.google.android.exoplayer2.source.ads.b;
import com.npaw.youbora.lib6.YouboraLog;
import com.npaw.youbora.lib6.plugin.Options;
import com.npaw.youbora.lib6.plugin.Plugin;
import com.npaw.youbora.lib6.utils.youboraconfigutils.YouboraConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.player.AdParams;
import jp.melrovio.streaksplayer.player.PlayerParams;
import jp.melrovio.streaksplayer.player.STRPlayBackController;
import testutil.LocalServer;

/** The Youbora adapters on a controller that plays what a local server serves; the plugin's log is what they report. */
@RunWith(RobolectricTestRunner.class)
public class StreaksAdapterTest {
    /** Six 10 s segments. */
    static final String VOD = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n" + "#EXTINF:10.0,\ns.ts\n".repeat(6)
            + "#EXT-X-ENDLIST\n";

    final Context context = RuntimeEnvironment.getApplication();
    LocalServer server;
    STRPlayBackController controller;
    Plugin plugin;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        server.put("/vod.m3u8", 200, VOD);
        controller = new STRPlayBackController.Builder(context).build();
        YouboraLog.setDebugLevel(YouboraLog.Level.VERBOSE);
        Options options = YouboraConfigManager.getInstance().getOptions(context);
        options.setAccountCode("test");
        plugin = new Plugin(options, context);
    }

    @After
    public void tearDown() {
        controller.release();
        server.stop();
    }

    /** What the plugin reported, one line an event. */
    static List<String> reports() {
        return ShadowLog.getLogsForTag("Youbora").stream().map(l -> l.msg).filter(m -> m.startsWith("/"))
                .collect(Collectors.toList());
    }

    static List<String> reported() {
        return reports().stream().map(m -> m.split(" ")[0]).collect(Collectors.toList());
    }

    void play(String path) {
        controller.setSource(new STRSource(server.url(path), DeliveryMethod.HLS));
        controller.prepare();
    }

    @Test
    public void contentAdapterReportsTheViewAsTheControllerPlaysIt() throws Exception {
        plugin.setAdapter(new StreaksAdapter(controller));
        play("/vod.m3u8");
        LocalServer.await(controller::isPlaying);
        advance(2000);
        controller.pause();
        controller.play();
        controller.seekTo(30000);
        advance(10);
        // A new prepare buffers (and seeks to its start) until the playlist is in, longer than 150 ms.
        play("/vod.m3u8");
        advance(200);
        LocalServer.await(controller::isPlaying);
        controller.seekTo(58000);
        advance(3000);
        play("/missing.m3u8");
        LocalServer.await(() -> reported().contains("/error"));

        assertEquals(List.of("/start", "/joinTime", "/pause", "/resume", "/seek", "/seek", "/bufferUnderrun", "/seek",
                "/stop", "/start", "/error", "/stop"), reported());
        List<String> lines = reports();
        assertTrue(lines.get(2), lines.get(2).matches(
                "/pause playhead=2\\.0\\d* duration=60\\.0 resource=" + server.url("/vod.m3u8") + " live=false .*"));
        assertTrue(lines.get(8), lines.get(8).startsWith("/stop playhead=60.0 duration=60.0"));
        assertTrue(lines.get(10), lines.get(10).contains("errorCode=" + InvalidResponseCodeException.class.getName()));
    }

    @Test
    public void adAdapterReportsTheSessionsAdEvents() throws Exception {
        server.put("/ad.xml", 200, "<VAST version=\"3.0\"><Ad id=\"ad-1\"><InLine><AdSystem>local</AdSystem>"
                + "<AdTitle>Local ad</AdTitle><Creatives><Creative><Linear><Duration>00:00:04</Duration><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
                + server.url("/ad.mp4") + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        // An MP4 holding only a movie header: 4 s.
        server.put("/ad.mp4", 200, "\0\0\0\u0024moov\0\0\0\u001cmvhd\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\u0001\0\0\0\u0004");
        FrameLayout adView = new FrameLayout(context);
        controller.createPlayer(new PlayerParams().adLibraryType(2));
        controller.setAdParams(new AdParams().adUri(server.url("/ad.xml")).adLayout(new b.a() {
            @Override
            public ViewGroup getAdViewGroup() {
                return adView;
            }

            @Override
            public View[] getAdOverlayViews() {
                return new View[0];
            }
        }));
        plugin.setAdapter(new StreaksAdapter(controller));
        plugin.setAdsAdapter(new StreaksAdAdapter(controller));
        play("/vod.m3u8");
        LocalServer.await(() -> reported().contains("/adStop"));

        List<String> ad = reports().stream().filter(m -> m.startsWith("/ad")).collect(Collectors.toList());
        assertEquals(List.of("/adStart", "/adJoinTime", "/adQuartile", "/adQuartile", "/adQuartile", "/adStop"),
                ad.stream().map(m -> m.split(" ")[0]).collect(Collectors.toList()));
        assertTrue(ad.get(0), ad.get(0).matches("/adStart position=pre breaks=1 playhead=0\\.\\d+ duration=4\\.0 .*"));
        assertTrue(ad.get(3), ad.get(3).matches("/adQuartile position=pre .* duration=4\\.0 title=Local ad .* quartile=2"));
    }

    @Test
    public void unregisteringStopsTheBufferTimer() {
        int[] bufferBegins = {0};
        StreaksAdapter adapter = new StreaksAdapter(controller) {
            @Override
            public void fireBufferBegin() {
                bufferBegins[0]++;
            }
        };
        // Buffering starts the 150 ms timer; the adapter is unregistered before it fires.
        adapter.onPlayerStateChanged(true, 2);
        adapter.unregisterListeners();
        advance(1000);
        assertEquals(0, bufferBegins[0]);
    }
}
