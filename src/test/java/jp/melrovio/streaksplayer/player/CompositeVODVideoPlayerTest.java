package jp.melrovio.streaksplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static testutil.LocalServer.advance;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.a0;
import com.google.android.exoplayer2.source.ads.StreaksAdsMediaSource;
import com.google.android.exoplayer2.trackselection.c;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.melrovio.streaksplayer.imaad.AdEventListener;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRAd.STRAdEventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.LocalServer;

/** CompositeVODVideoPlayer playing a VAST pre-roll on its ad player, the VAST and media on a local server. */
@RunWith(RobolectricTestRunner.class)
public class CompositeVODVideoPlayerTest {
    /** An MP4 holding only a movie header: 7 s. */
    private static final String AD_MP4 = "\0\0\0\u0024moov\0\0\0\u001cmvhd\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\u0001\0\0\0\u0007";


    /** A VOD player over content and ad players of its own. */
    public static CompositeVODVideoPlayer build(Context context, PlayerDataSourceProvider sources, AdEventListener listener) {
        c contentSelector = new c(context, new com.google.android.exoplayer2.trackselection.a.d());
        c adSelector = new c(context, new com.google.android.exoplayer2.trackselection.a.d());
        a0 content = new a0.b(context).a(contentSelector).a(Looper.getMainLooper()).a();
        a0 ad = new a0.b(context).a(adSelector).a(Looper.getMainLooper()).a();
        return new CompositeVODVideoPlayer.Builder(context, content, contentSelector, sources, ad, adSelector)
                .setStrAdListener(listener).build();
    }

    @Test
    public void preRollEventsFollowTheAdPlayersProgress() throws Exception {
        LocalServer server = LocalServer.start();
        server.put("/ad.xml", 200, "<VAST version=\"3.0\"><Ad id=\"ad-1\"><InLine><AdSystem>local</AdSystem>"
                + "<AdTitle>Local ad</AdTitle><Creatives><Creative id=\"cr-1\"><Linear><Duration>00:00:07</Duration>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\">" + server.url("/ad.mp4")
                + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        server.put("/ad.mp4", 200, AD_MP4);
        server.put("/content.m3u8", 200, "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\ns0.ts\n#EXTINF:10.0,\ns1.ts\n"
                + "#EXT-X-ENDLIST\n");
        Context context = RuntimeEnvironment.getApplication();
        List<STRAdEventType> events = new CopyOnWriteArrayList<>();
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
                if (ad.getEventType() != STRAdEventType.AD_PROGRESS) {
                    events.add(ad.getEventType());
                }
            }

            @Override
            public void onAdLoadingChanged(boolean isLoading, int state) {
            }
        };
        PlayerDataSourceProvider sources = new PlayerDataSourceProvider("test", context, PlaybackParams::new);
        CompositeVODVideoPlayer player = build(context, sources, listener);
        player.prepare(sources.createAdMediaSourceFactory().createMediaSource(Uri.parse(server.url("/content.m3u8"))));
        player.init(new AdParams().adUri(server.url("/ad.xml")), true);
        a0 ad = player.getAdPlayer();
        LocalServer.await(() -> ad.f() == 3 && ad.getPlayWhenReady());

        advance(1000);
        player.setPlayWhenReady(false);
        advance(5000);
        assertEquals(List.of(STRAdEventType.LOADED, STRAdEventType.CONTENT_PAUSE_REQUESTED, STRAdEventType.STARTED), events);

        player.setPlayWhenReady(true);
        advance(7000 - ad.getCurrentPosition() - 200);
        assertEquals(STRAdEventType.THIRD_QUARTILE, events.get(events.size() - 1));
        advance(400);
        assertEquals(List.of(STRAdEventType.FIRST_QUARTILE, STRAdEventType.MIDPOINT, STRAdEventType.THIRD_QUARTILE,
                STRAdEventType.COMPLETED, STRAdEventType.CONTENT_RESUME_REQUESTED, STRAdEventType.ALL_ADS_COMPLETED),
                events.subList(3, events.size()));
        assertFalse(player.isPlayingAd());
        player.release();
        server.stop();
    }

    @Test
    public void anEmptyVastIsReportedWithItsDescription() throws Exception {
        LocalServer server = LocalServer.start();
        // a linear ad without media files: IMA answers VAST_EMPTY_RESPONSE
        server.put("/ad.xml", 200, "<VAST version=\"3.0\"><Ad id=\"ad-1\"><InLine><AdSystem>local</AdSystem>"
                + "<Creatives><Creative><Linear><Duration>00:00:07</Duration></Linear></Creative></Creatives></InLine></Ad></VAST>");
        server.put("/content.m3u8", 200, "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\ns0.ts\n#EXT-X-ENDLIST\n");
        Context context = RuntimeEnvironment.getApplication();
        List<String> errors = new CopyOnWriteArrayList<>();
        AdEventListener listener = new AdEventListener() {
            @Override
            public void onAdChanged(boolean inAdGroup, int adGroupIndex, int adIndex) {
            }

            @Override
            public void onAdError(StreaksAdsMediaSource.AdLoadException error) {
                errors.add(error.getMessage());
            }

            @Override
            public void onAdEvent(STRAd ad) {
            }

            @Override
            public void onAdLoadingChanged(boolean isLoading, int state) {
            }
        };
        PlayerDataSourceProvider sources = new PlayerDataSourceProvider("test", context, PlaybackParams::new);
        CompositeVODVideoPlayer player = build(context, sources, listener);
        player.prepare(sources.createAdMediaSourceFactory().createMediaSource(Uri.parse(server.url("/content.m3u8"))));
        player.init(new AdParams().adUri(server.url("/ad.xml")), true);
        LocalServer.await(() -> !errors.isEmpty());

        assertEquals(List.of("VASTが空で取得できませんでした。 (ad group 0)"), errors);
        player.release();
        server.stop();
    }
}
