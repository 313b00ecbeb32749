package jp.melrovio.streaksplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testutil.LocalServer.advance;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.source.ads.b;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.enums.LifecycleEvent;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRCSAIAd;
import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.vast.STRAdLoadException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.LocalServer;

/** The five ad paths of the session (PlayerParams.adLibraryType 1..5) through the controller, ads on a local server. */
@RunWith(RobolectricTestRunner.class)
public class ControllerAdsTest {
    /** An MP4 holding only a movie header: 5 s. */
    static final String AD_MP4 = "\0\0\0\u0024moov\0\0\0\u001cmvhd\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\u0001\0\0\0\u0005";

    private final Context context = RuntimeEnvironment.getApplication();
    final List<String> adEvents = new CopyOnWriteArrayList<>();
    final List<LifecycleEvent> events = new CopyOnWriteArrayList<>();
    final List<STRAdLoadException> adErrors = new CopyOnWriteArrayList<>();
    LocalServer server;
    STRPlayBackController controller;

    final STRPlayerListener listener = new STRPlayerListener() {
        @Override
        public void onAdEvent(STRAd ad) {
            if (ad.getEventType() == STRAd.STRAdEventType.AD_PROGRESS) {
                return;
            }
            adEvents.add(ad.getEventType() + (ad.getAdId() == null ? "" : " " + ad.getAdId()));
        }

        @Override
        public void onAdError(STRAdLoadException error) {
            adErrors.add(error);
        }

        @Override
        public void onReceiveLifecycleEvent(LifecycleEvent event) {
            events.add(event);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        server.put("/ad.mp4", 200, AD_MP4);
        StringBuilder vod = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
        for (int i = 0; i < 6; i++) {
            vod.append("#EXTINF:10.0,\ns").append(i).append(".ts\n");
        }
        server.put("/vod.m3u8", 200, vod.append("#EXT-X-ENDLIST\n").toString());
        controller = new STRPlayBackController.Builder(context).build();
        controller.addPlayerListener(listener);
    }

    @After
    public void tearDown() {
        controller.release();
        server.stop();
    }

    String vast(String id) {
        return "<VAST version=\"3.0\"><Ad id=\"" + id + "\"><InLine><AdSystem>local</AdSystem><AdTitle>" + id
                + "</AdTitle><Creatives><Creative id=\"c-" + id + "\"><Linear><Duration>00:00:05</Duration><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\">" + server.url("/ad.mp4")
                + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    static String adBreak(String offset, String tag) {
        return "<vmap:AdBreak timeOffset=\"" + offset + "\" breakType=\"linear\" breakId=\"" + offset + "\"><vmap:AdSource>"
                + "<vmap:AdTagURI templateType=\"vast3\">" + tag + "</vmap:AdTagURI></vmap:AdSource></vmap:AdBreak>";
    }

    void start(int adLibraryType, AdParams adParams, String path) {
        controller.createPlayer(new PlayerParams().surfaceView(new SurfaceView(context)).adLibraryType(adLibraryType));
        controller.setAdParams(adParams);
        controller.setSource(new STRSource(server.url(path), DeliveryMethod.HLS));
        controller.prepare();
    }

    @Test
    public void vodVmapPlaysPreRollAndMidRollOnTheAdPlayer() throws Exception {
        server.put("/pre.xml", 200, vast("pre"));
        server.put("/mid.xml", 200, vast("mid"));
        server.put("/vmap.xml", 200, "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
                + adBreak("start", server.url("/pre.xml")) + adBreak("00:00:03", server.url("/mid.xml")) + "</vmap:VMAP>");
        start(3, new AdParams().adUri(server.url("/vmap.xml")), "/vod.m3u8");
        LocalServer.await(() -> controller.isPlayingAd() && controller.isPlaying());
        advance(2000);
        assertTrue(controller.isPlayingAd());
        assertEquals(2000, controller.getCurrentMsPosition(), 100);
        advance(3100);
        assertEquals(List.of("LOADED pre", "CONTENT_PAUSE_REQUESTED", "STARTED pre", "FIRST_QUARTILE pre", "MIDPOINT pre",
                "THIRD_QUARTILE pre", "COMPLETED pre", "CONTENT_RESUME_REQUESTED", "ALL_ADS_COMPLETED"), adEvents);
        assertFalse(controller.isPlayingAd());
        assertTrue(controller.isPlaying());

        LocalServer.await(controller::isPlayingAd);
        LocalServer.await(() -> adEvents.contains("COMPLETED mid"));
        assertFalse(controller.isPlayingAd());
        // the content goes on from the mid-roll's offset
        long resumedAt = controller.getCurrentMsPosition();
        assertTrue(String.valueOf(resumedAt), resumedAt >= 3000 && resumedAt < 3600);
    }

    @Test
    public void vodVmapThatFailsToLoadLeavesTheContentPlaying() throws Exception {
        start(3, new AdParams().adUri(server.url("/missing.xml")), "/vod.m3u8");
        LocalServer.await(() -> !adErrors.isEmpty());
        advance(1000);
        assertFalse(controller.isPlayingAd());
        assertTrue(controller.isPlaying());
        assertEquals(1000, controller.getCurrentMsPosition(), 100);
    }

    /** The ad view for StreaksAdsMediaSource. */
    b.a adLayout() {
        FrameLayout adView = new FrameLayout(context);
        return new b.a() {
            @Override
            public ViewGroup getAdViewGroup() {
                return adView;
            }

            @Override
            public View[] getAdOverlayViews() {
                return new View[0];
            }
        };
    }

    /** The pre-roll of a VAST tag inside StreaksAdsMediaSource, with the fork's IMA loader (1) or STRAdsLoader (2). */
    void adsSourcePlaysPreRoll(int adLibraryType) throws Exception {
        server.put("/pre.xml", 200, vast("pre"));
        start(adLibraryType, new AdParams().adUri(server.url("/pre.xml")).adLayout(adLayout()), "/vod.m3u8");
        // the player is in the pre-roll while its media loads, and plays it once loaded
        LocalServer.await(() -> controller.isPlayingAd() && controller.isPlaying());
        advance(2000);
        assertTrue(controller.isPlayingAd());
        assertEquals(2000, controller.getCurrentMsPosition(), 100);
        advance(3100);
        assertFalse(controller.isPlayingAd());
        assertTrue(controller.isPlaying());
        assertEquals(List.of("LOADED pre", "CONTENT_PAUSE_REQUESTED", "STARTED pre", "FIRST_QUARTILE pre", "MIDPOINT pre",
                "THIRD_QUARTILE pre", "COMPLETED pre", "CONTENT_RESUME_REQUESTED", "ALL_ADS_COMPLETED"), adEvents);
        advance(1000);
        assertEquals(1100, controller.getCurrentMsPosition(), 100);
    }

    @Test
    public void forkImaLoaderPlaysPreRoll() throws Exception {
        adsSourcePlaysPreRoll(1);
    }

    @Test
    public void strAdsLoaderPlaysPreRoll() throws Exception {
        adsSourcePlaysPreRoll(2);
    }

    @Test
    public void strAdsLoaderPlaysEachBreakOfAVmapOnceWithItsRoll() throws Exception {
        server.put("/pre.xml", 200, vast("pre"));
        server.put("/mid.xml", 200, vast("mid"));
        server.put("/post.xml", 200, vast("post"));
        server.put("/vmap.xml", 200, "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
                + adBreak("start", server.url("/pre.xml")) + adBreak("00:00:06", server.url("/mid.xml"))
                + adBreak("end", server.url("/post.xml")) + "</vmap:VMAP>");
        server.put("/short.m3u8", 200, "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\ns0.ts\n#EXTINF:10.0,\ns1.ts\n"
                + "#EXT-X-ENDLIST\n");
        List<String> started = new CopyOnWriteArrayList<>();
        controller.addPlayerListener(new STRPlayerListener() {
            @Override
            public void onAdEvent(STRAd ad) {
                if (ad.getEventType() == STRAd.STRAdEventType.STARTED) {
                    started.add(ad.getAdId() + " " + ad.toString().replaceAll(".*role=(\\w+),.*", "$1"));
                }
            }
        });
        start(2, new AdParams().adUri(server.url("/vmap.xml")).adLayout(adLayout()), "/short.m3u8");
        LocalServer.await(() -> adEvents.contains("COMPLETED pre"));
        LocalServer.await(() -> adEvents.contains("COMPLETED mid"));
        // the content goes on from 6 s towards its end (20 s), where the post-roll plays
        advance(8000);
        assertEquals(14000, controller.getCurrentMsPosition(), 200);
        LocalServer.await(() -> adEvents.contains("COMPLETED post"));
        assertEquals(List.of("pre PRE_ROLL", "mid MID_ROLL", "post POST_ROLL"), started);
        assertEquals(List.of("/vmap.xml", "/pre.xml", "/mid.xml", "/post.xml"),
                server.uris.stream().filter(u -> u.endsWith(".xml")).collect(Collectors.toList()));
    }

    /** A skippable pre-roll (skipoffset 1 s) of STRAdsLoader, skipped through the controller. */
    @Test
    public void skipAdEndsTheAdAndTheContentGoesOn() throws Exception {
        server.put("/pre.xml", 200, vast("pre").replace("<Linear>", "<Linear skipoffset=\"00:00:01\">"));
        List<Boolean> skippable = new CopyOnWriteArrayList<>();
        controller.addPlayerListener(new STRPlayerListener() {
            @Override
            public void onAdEvent(STRAd ad) {
                if (ad.getEventType() == STRAd.STRAdEventType.STARTED) {
                    skippable.add(ad.isSkippable());
                }
            }
        });
        start(2, new AdParams().adUri(server.url("/pre.xml")).adLayout(adLayout()), "/vod.m3u8");
        LocalServer.await(() -> adEvents.contains("STARTED pre"));
        advance(1500);
        controller.skipAd();
        LocalServer.await(() -> !controller.isPlayingAd() && controller.isPlaying());
        advance(1000);
        assertEquals(1000, controller.getCurrentMsPosition(), 100);
        assertTrue(adEvents.toString(), adEvents.contains("SKIPPED pre") && !adEvents.contains("COMPLETED pre"));
        assertEquals(List.of(true), skippable);
    }

    /** finishAd of the fork's IMA loader: the ad ends at once and the content goes on from where it stopped. */
    @Test
    public void finishAdEndsTheAdOfTheForkLoader() throws Exception {
        server.put("/pre.xml", 200, vast("pre"));
        start(1, new AdParams().adUri(server.url("/pre.xml")).adLayout(adLayout()), "/vod.m3u8");
        LocalServer.await(() -> adEvents.contains("STARTED pre"));
        advance(1500);
        controller.finishAd();
        LocalServer.await(() -> !controller.isPlayingAd() && controller.isPlaying());
        assertTrue(adEvents.toString(), adEvents.contains("COMPLETED pre") && adEvents.contains("CONTENT_RESUME_REQUESTED"));
        advance(1000);
        assertEquals(1000, controller.getCurrentMsPosition(), 100);
    }

    /** 20 live segments of 2 s whose DATERANGE tag plans a break from 36 s to 39.5 s. */
    static String dateRangeLive() {
        StringBuilder live = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:1\n"
                + "#EXT-X-PROGRAM-DATE-TIME:2026-01-01T00:00:00.000Z\n");
        for (int i = 0; i < 20; i++) {
            if (i == 18) {
                live.append("#EXT-X-DATERANGE:ID=\"b1\",START-DATE=\"2026-01-01T00:00:36.000Z\",PLANNED-DURATION=3.5,"
                        + "SCTE35-OUT=0xFC30\n");
            }
            live.append("#EXTINF:2.0,\ns").append(i).append(".ts\n");
        }
        return live.toString();
    }

    @Test
    public void dvrPlaysTheBreakOfTheDateRangeTagAtItsTimes() throws Exception {
        server.put("/mid.xml", 200, vast("mid"));
        // 20 segments of 2 s: playback starts 6 s before the live edge, at 34 s; the break is 36 s to 39.5 s
        server.put("/live.m3u8", 200, dateRangeLive());
        start(4, new AdParams().csaiAds(List.of(new STRCSAIAd("vast", server.url("/mid.xml"), "oncue"))), "/live.m3u8");
        long[] contentAt = {-1};
        LocalServer.await(() -> {
            if (!controller.isPlayingAd()) {
                contentAt[0] = controller.getCurrentMsPosition();
            }
            return controller.isPlayingAd();
        });
        assertEquals(36000, contentAt[0], 150);
        LocalServer.await(() -> adEvents.contains("COMPLETED mid"));
        assertFalse(controller.isPlayingAd());
        assertEquals(39500, controller.getCurrentMsPosition(), 150);
    }

    /** Prepares a live SSAI source of the given query (which already carries its session) with media p1/m1. */
    void startSsai(String query) {
        StringBuilder live = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:1\n"
                + "#EXT-X-PROGRAM-DATE-TIME:2026-01-01T00:00:00.000Z\n");
        for (int i = 0; i < 10; i++) {
            live.append("#EXTINF:6.0,\ns").append(i).append(".ts\n");
        }
        server.put("/live.m3u8", 200, live.toString());
        STRSource source = new STRSource.Builder(server.url("/live.m3u8" + query), DeliveryMethod.HLS)
                .ssaiTrackingType("client").build();
        controller.createPlayer(new PlayerParams().surfaceView(new SurfaceView(context)).adLibraryType(5));
        controller.setAdParams(new AdParams().ssaiAdBaseUrl(server.url("/ssai")).ssaiStartPositionOffsetMs(10000));
        controller.setMedia(new STRMedia.Builder().id("m1").projectId("p1").sources(new ArrayList<>(List.of(source))).build());
        controller.prepare();
    }

    @Test
    public void ssaiAdInfoUrlCarriesTheSourceQueryUnchanged() throws Exception {
        server.put("/ssai/projects/p1/medias/m1/ssai/ad_info", 200, "{\"avails\":[]}");
        startSsai("?session=s1&sig=a%2Bb");
        LocalServer.await(() -> server.uris.stream().anyMatch(u -> u.contains("/ad_info")));
        assertTrue(server.uris.toString(), server.uris.contains("/ssai/projects/p1/medias/m1/ssai/ad_info?session=s1&sig=a%2Bb"));
    }

    @Test
    public void ssaiContentPlaysOnWhenItsAdInfoFails() throws Exception {
        startSsai("?session=s1");
        LocalServer.await(() -> controller.isPlaying());
        long position = controller.getCurrentMsPosition();
        advance(2000);
        assertEquals(position + 2000, controller.getCurrentMsPosition(), 100);
    }

    @Test
    public void dvrEmptyVastIsReportedWithItsOffset() throws Exception {
        server.put("/mid.xml", 200, "<VAST version=\"3.0\"/>");
        server.put("/live.m3u8", 200, dateRangeLive());
        start(4, new AdParams().csaiAds(List.of(new STRCSAIAd("vast", server.url("/mid.xml"), "oncue"))), "/live.m3u8");
        LocalServer.await(() -> !adErrors.isEmpty());
        String message = adErrors.get(0).getCause().getMessage();
        assertTrue(message, message.startsWith("VASTが空で取得できませんでした。"));
    }

    @Test
    public void ssaiSessionAdInfoAndBeaconsThenAnExpiredSession() throws Exception {
        StringBuilder live = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:1\n"
                + "#EXT-X-PROGRAM-DATE-TIME:2026-01-01T00:00:00.000Z\n");
        for (int i = 0; i < 10; i++) {
            live.append("#EXTINF:6.0,\ns").append(i).append(".ts\n");
        }
        server.put("/live.m3u8", 200, live.toString());
        server.put("/ssai/projects/p1/medias/m1/ssai/session", 200, "[{\"id\":\"s1\",\"expires_in\":1,"
                + "\"query\":\"session=s1\",\"trackingUrl\":\"" + server.url("/ad_info") + "\"}]");
        StringBuilder tracking = new StringBuilder();
        String[] names = {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"};
        double[] times = {51, 51, 51.6875, 52.375, 53.0625, 53.75};
        for (int i = 0; i < names.length; i++) {
            server.put("/beacon/" + names[i], 200, "ok");
            tracking.append(i == 0 ? "" : ",").append("{\"eventType\":\"").append(names[i])
                    .append("\",\"startTimeInSeconds\":").append(times[i]).append(",\"beaconUrls\":[\"")
                    .append(server.url("/beacon/" + names[i])).append("\"]}");
        }
        server.put("/ad_info", 200, "{\"avails\":[{\"availId\":\"a1\",\"startTimeInSeconds\":51,\"durationInSeconds\":2.75,"
                + "\"ads\":[{\"adId\":\"ad1\",\"adTitle\":\"ssai ad\",\"startTimeInSeconds\":51,\"durationInSeconds\":2.75,"
                + "\"trackingEvents\":[" + tracking + "]}]}]}");
        STRSource source = new STRSource.Builder(server.url("/live.m3u8"), DeliveryMethod.HLS).ssaiTrackingType("client")
                .build();
        STRMedia media = new STRMedia.Builder().id("m1").projectId("p1").sources(new ArrayList<>(List.of(source))).build();
        controller.createPlayer(new PlayerParams().surfaceView(new SurfaceView(context)).adLibraryType(5));
        // the content starts 10 s before the live edge, at 50 s; the ad is at 51 s to 53.75 s
        controller.setAdParams(new AdParams().ssaiAdBaseUrl(server.url("/ssai")).ssaiStartPositionOffsetMs(10000));
        controller.setMedia(media);
        controller.prepare();
        LocalServer.await(() -> adEvents.contains("STARTED ad1"));
        assertEquals(2750, controller.getMsDuration());
        LocalServer.await(() -> server.requests.contains("GET /beacon/complete"));
        List<String> requests = server.uris.stream().filter(u -> !u.startsWith("/live")).collect(Collectors.toList());
        assertEquals(List.of("/ssai/projects/p1/medias/m1/ssai/session", "/ad_info"), requests.subList(0, 2));
        assertTrue(server.uris.contains("/live.m3u8?session=s1"));
        List<String> beacons = requests.stream().filter(u -> u.startsWith("/beacon")).collect(Collectors.toList());
        // impression and start are fired at the same time (51 s) and may arrive either way
        assertEquals(Set.of("/beacon/impression", "/beacon/start"), Set.copyOf(beacons.subList(0, 2)));
        assertEquals(List.of("/beacon/firstQuartile", "/beacon/midpoint", "/beacon/thirdQuartile", "/beacon/complete"),
                beacons.subList(2, beacons.size()));
        assertTrue(server.requests.get(0).startsWith("POST /ssai/projects/p1/medias/m1/ssai/session"));
        assertEquals(List.of("IMPRESSION ad1", "STARTED ad1", "FIRST_QUARTILE ad1", "MIDPOINT ad1", "THIRD_QUARTILE ad1",
                "COMPLETED ad1"), adEvents);

        controller.pause();
        LocalServer.await(() -> events.contains(LifecycleEvent.SSAI_SESSION_INVALID));
    }
}
