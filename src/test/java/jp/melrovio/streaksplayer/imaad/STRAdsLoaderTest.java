package jp.melrovio.streaksplayer.imaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.a0;
import com.google.android.exoplayer2.source.ads.StreaksAdsMediaSource;
import com.google.android.exoplayer2.source.ads.b;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.player.PlaybackParams;
import jp.melrovio.streaksplayer.player.PlayerDataSourceProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.LocalServer;

/** STRAdsLoader with a VAST ad tag on a local server, wired to a player as STRPlayBackSession does. */
@RunWith(RobolectricTestRunner.class)
public class STRAdsLoaderTest {

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void reportsStartAndCompletionOfTheVastAdAsStrAdEvents() throws Exception {
        server.put("/ad.xml", 200, "<VAST version=\"3.0\"><Ad id=\"ad-1\"><InLine><AdSystem>local</AdSystem>"
                + "<AdTitle>Local ad</AdTitle><Creatives><Creative id=\"cr-1\"><Linear><Duration>00:00:02</Duration>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
                + server.url("/ad.mp4") + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n");
        for (int i = 0; i < 6; i++) {
            playlist.append("#EXTINF:10.0,\nseg").append(i).append(".ts\n");
        }
        server.put("/content.m3u8", 200, playlist.append("#EXT-X-ENDLIST\n").toString());

        Context context = RuntimeEnvironment.getApplication();
        List<STRAd> events = new CopyOnWriteArrayList<>();
        AdEventListener listener = new AdEventListener() {
            @Override
            public void onAdChanged(boolean inAdGroup, int adGroupIndex, int adIndex) {
            }

            @Override
            public void onAdError(StreaksAdsMediaSource.AdLoadException error) {
                throw new AssertionError(error);
            }

            @Override
            public void onAdEvent(STRAd ad) {
                events.add(ad);
            }

            @Override
            public void onAdLoadingChanged(boolean isLoading, int state) {
            }
        };
        STRAdsLoader loader = new STRAdsLoader.Builder(context)
                .setAdsListener(listener)
                .setReportAdEvents(true)
                .build(Uri.parse(server.url("/ad.xml")));

        PlayerDataSourceProvider sources = new PlayerDataSourceProvider("test-agent", context, PlaybackParams::new);
        FrameLayout adView = new FrameLayout(context);
        b.a adLayout = new b.a() {
            @Override
            public ViewGroup getAdViewGroup() {
                return adView;
            }

            @Override
            public View[] getAdOverlayViews() {
                return new View[0];
            }
        };
        a0 player = new a0.b(context).a();
        loader.a(player);
        player.a(new StreaksAdsMediaSource(
                sources.createAdMediaSourceFactory().createMediaSource(Uri.parse(server.url("/content.m3u8"))),
                sources.createAdMediaSourceFactory(), loader, adLayout));

        LocalServer.await(() -> events.stream().anyMatch(ad -> ad.getEventType() == STRAd.STRAdEventType.COMPLETED));

        STRAd started = first(events, STRAd.STRAdEventType.STARTED);
        assertEquals("ad-1", started.getAdId());
        assertEquals("Local ad", started.getTitle());
        assertEquals(2.0, started.getDuration(), 0.0);
        assertTrue(events.indexOf(started) < events.indexOf(first(events, STRAd.STRAdEventType.COMPLETED)));
        loader.release();
        player.w();
    }

    private static STRAd first(List<STRAd> events, STRAd.STRAdEventType type) {
        for (STRAd ad : events) {
            if (ad.getEventType() == type) {
                return ad;
            }
        }
        throw new AssertionError("no " + type + " event in " + events.size() + " events");
    }
}
