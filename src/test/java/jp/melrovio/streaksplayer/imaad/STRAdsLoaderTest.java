package jp.melrovio.streaksplayer.imaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.LocalServer.advance;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.a0;
import com.google.android.exoplayer2.source.ads.StreaksAdsMediaSource;
import com.google.android.exoplayer2.source.ads.b;
import com.google.android.exoplayer2.t;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRAd.STRAdEventType;
import jp.melrovio.streaksplayer.player.PlaybackParams;
import jp.melrovio.streaksplayer.player.PlayerDataSourceProvider;
import jp.melrovio.streaksplayer.player.SinglePlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.LocalServer;

/** STRAdsLoader with a VAST ad tag on a local server, wired to a SinglePlayer as STRPlayBackSession does. */
@RunWith(RobolectricTestRunner.class)
public class STRAdsLoaderTest {
    /** An MP4 holding only a movie header: 7 s. */
    private static final String AD_MP4 = "\0\0\0\u0024moov\0\0\0\u001cmvhd\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\u0001\0\0\0\u0007";

    private LocalServer server;
    /** The ad events but AD_PROGRESS, which is counted. */
    private final List<STRAd> events = new CopyOnWriteArrayList<>();
    private int progressEvents;
    /** Ad or content, position and duration at each position discontinuity. */
    private final List<String> transitions = new ArrayList<>();
    private STRAdsLoader loader;
    private a0 engine;
    private SinglePlayer player;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        loader.release();
        player.release();
        server.stop();
    }

    /** Prepares the content with a 7 s VAST pre-roll and plays until the ad starts. */
    private void playPreRoll() throws Exception {
        server.put("/ad.xml", 200, "<VAST version=\"3.0\"><Ad id=\"ad-1\"><InLine><AdSystem>local</AdSystem>"
                + "<AdTitle>Local ad</AdTitle><Creatives><Creative id=\"cr-1\"><Linear><Duration>00:00:07</Duration>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
                + server.url("/ad.mp4") + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        server.put("/ad.mp4", 200, AD_MP4);
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n");
        for (int i = 0; i < 6; i++) {
            playlist.append("#EXTINF:10.0,\nseg").append(i).append(".ts\n");
        }
        server.put("/content.m3u8", 200, playlist.append("#EXT-X-ENDLIST\n").toString());

        Context context = RuntimeEnvironment.getApplication();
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
                if (ad.getEventType() == STRAdEventType.AD_PROGRESS) {
                    progressEvents++;
                } else {
                    events.add(ad);
                }
            }

            @Override
            public void onAdLoadingChanged(boolean isLoading, int state) {
            }
        };
        loader = new STRAdsLoader.Builder(context)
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
        engine = new a0.b(context).a(Looper.getMainLooper()).a();
        engine.a(new t.b() {
            @Override
            public void onPositionDiscontinuity(int reason) {
                transitions.add((engine.isPlayingAd() ? "ad " : "content ") + engine.getCurrentPosition() + "/" + engine.getDuration());
            }
        });
        player = new SinglePlayer(engine, null, null, null);
        loader.a(engine);
        player.setPlayWhenReady(true);
        player.prepare(new StreaksAdsMediaSource(
                sources.createAdMediaSourceFactory().createMediaSource(Uri.parse(server.url("/content.m3u8"))),
                sources.createAdMediaSourceFactory(), loader, adLayout));
        // the engine is in the pre-roll while its media loads, and plays it once loaded
        LocalServer.await(() -> engine.isPlayingAd() && engine.f() == 3);
    }

    private List<STRAdEventType> eventTypes() {
        return events.stream().map(STRAd::getEventType).collect(Collectors.toList());
    }

    @Test
    public void vastPreRollPlaysBeforeTheContentWithPreRollEvents() throws Exception {
        playPreRoll();
        long start = player.getCurrentPosition();
        advance(3000);
        assertTrue(player.isPlayingAd());
        assertEquals(start + 3000, player.getCurrentPosition());
        advance(4000);

        assertEquals(List.of("ad 0/7000", "content 0/60000"), transitions);
        assertTrue(!player.isPlayingAd() && player.isPlaying());
        assertEquals(List.of(STRAdEventType.LOADED, STRAdEventType.CONTENT_PAUSE_REQUESTED, STRAdEventType.STARTED,
                STRAdEventType.FIRST_QUARTILE, STRAdEventType.MIDPOINT, STRAdEventType.THIRD_QUARTILE,
                STRAdEventType.COMPLETED, STRAdEventType.CONTENT_RESUME_REQUESTED, STRAdEventType.ALL_ADS_COMPLETED),
                eventTypes());
        for (STRAd ad : events.subList(0, 7)) {
            assertTrue(ad.toString(), ad.toString().contains("role=PRE_ROLL"));
        }
        assertTrue(progressEvents > 0);
        assertEquals("ad-1", events.get(2).getAdId());
        assertEquals(7.0, events.get(2).getDuration(), 0.0);
    }

    @Test
    public void anAdEventAfterThePlayerIsDetachedIsReportedWithoutARoll() throws Exception {
        playPreRoll();
        advance(1000);
        loader.b();
        loader.c();

        assertEquals(STRAdEventType.SKIPPED, events.get(events.size() - 3).getEventType());
        assertTrue(events.get(events.size() - 3).toString().contains("role=null"));
    }

    @Test
    public void pausingThePlayerHoldsTheAd() throws Exception {
        playPreRoll();
        advance(1000);
        player.setPlayWhenReady(false);
        long pausedAt = player.getCurrentPosition();
        advance(10000);

        assertEquals(pausedAt, player.getCurrentPosition());
        assertTrue(engine.isPlayingAd());
        assertEquals(List.of(STRAdEventType.LOADED, STRAdEventType.CONTENT_PAUSE_REQUESTED, STRAdEventType.STARTED,
                STRAdEventType.PAUSED), eventTypes());

        player.setPlayWhenReady(true);
        advance(7000 - pausedAt - 100);
        assertTrue(player.isPlayingAd());
        assertEquals(STRAdEventType.THIRD_QUARTILE, events.get(events.size() - 1).getEventType());
        advance(200);
        assertEquals(List.of(STRAdEventType.RESUMED, STRAdEventType.FIRST_QUARTILE, STRAdEventType.MIDPOINT,
                STRAdEventType.THIRD_QUARTILE, STRAdEventType.COMPLETED, STRAdEventType.CONTENT_RESUME_REQUESTED,
                STRAdEventType.ALL_ADS_COMPLETED), eventTypes().subList(4, 11));
        assertEquals("content 0/60000", transitions.get(transitions.size() - 1));
        assertEquals(100, player.getCurrentPosition());
    }
}
