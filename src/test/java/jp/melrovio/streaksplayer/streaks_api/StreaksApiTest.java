/*
 * Drives the STREAKS API callers and checkers against a LocalServer started fresh for each test.
 * Each test registers canned JSON per path with server.put, then waits with await until a Recorder
 * has seen a model, an error or a program change. The playback, live-info and tracks callers fetch
 * once. The EPG checker fetches repeatedly on the main looper, which the tests move forward by
 * idling it, and it reports programs from a position provider. Other tests call parsers and models
 * directly: platform filtering of sources, EPG parsing on several threads, serialization, the
 * asset id of failed media and the SSAI session request.
 */
package jp.melrovio.streaksplayer.streaks_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.LocalServer.await;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.enums.DrmType;
import jp.melrovio.streaksplayer.model.STREPG;
import jp.melrovio.streaksplayer.model.STREPGEvent;
import jp.melrovio.streaksplayer.model.STRLiveInfo;
import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.model.STRTracks;
import jp.melrovio.streaksplayer.platform.STRPlatforms;
import jp.melrovio.streaksplayer.ssai.SsaiSessionController;
import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.settings.EPGSettings;
import jp.melrovio.streaksplayer.streaks_api.settings.LiveInfoSettings;
import jp.melrovio.streaksplayer.streaks_api.settings.PlaybackApiSettings;
import jp.melrovio.streaksplayer.streaks_api.settings.TracksSettings;
import jp.melrovio.streaksplayer.util.STRMediaUtil;
import jp.melrovio.streaksplayer.util.STRSourceUtil;
import testutil.LocalServer;

/** The STREAKS API layer against a local server that plays the APIs. */
@RunWith(RobolectricTestRunner.class)
public class StreaksApiTest {
    /**
     * Source types come from the DeliveryMethod names, so the JSON carries exactly the strings
     * that the source parsing maps back to HLS and MPEG-DASH.
     */
    private static final String HLS = DeliveryMethod.HLS.getDeliveryMethodName();
    private static final String DASH = DeliveryMethod.MPEG_DASH.getDeliveryMethodName();
    /** One DASH source with Widevine and PlayReady, one HLS source without DRM. */
    private static final String MEDIA = "{\"id\":\"m1\",\"project_id\":\"p1\",\"type\":\"vod\","
            + "\"metrics\":{\"host\":\"http://metrics.test\",\"session\":\"s\",\"ping_time\":10,\"session_max_age\":60},"
            + "\"sources\":[{\"id\":\"dash\",\"src\":\"http://cdn.test/a.mpd\",\"type\":\"" + DASH + "\",\"key_systems\":{"
            + "\"com.widevine.alpha\":{\"license_url\":\"http://lic.test/wv\"},"
            + "\"com.microsoft.playready\":{\"license_url\":\"http://lic.test/pr\"}}},"
            + "{\"id\":\"hls\",\"src\":\"http://cdn.test/b.m3u8\",\"type\":\"" + HLS + "\"}]}";

    /**
     * The Robolectric application context; the settings builders take it, and its UiModeManager is
     * what the TV test switches.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test keeps one test's registered paths, recorded requests and last
        // headers out of the next; tearDown stops it.
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Records what a callback of any API hears. */
    private static class Recorder implements StreaksApiCallback.PlaybackApiCallback, StreaksApiCallback.LiveInfoCallback,
            StreaksApiCallback.TracksCallback, StreaksApiCallback.EPGCallback {
        /**
         * Holds the last model delivered by whichever API this recorder listens to; tests cast it
         * to the type they expect and reset it to null to wait for the next delivery. The atomic
         * makes a value set in a callback visible to await polling on the test thread.
         */
        final AtomicReference<Object> model = new AtomicReference<>();
        final AtomicReference<Exception> error = new AtomicReference<>();
        /**
         * Titles from onProgramChanged in arrival order; the EPG test waits on its size and
         * compares the whole sequence.
         */
        final List<String> programs = new ArrayList<>();

        @Override public void onGetModelFailed(Exception e) { error.set(e); }
        @Override public void onGetMedia(STRMedia media) { model.set(media); }
        @Override public void onGetInfo(STRLiveInfo info) { model.set(info); }
        @Override public void onGetTracks(STRTracks tracks) { model.set(tracks); }
        @Override public void onModelUpdated(STREPG epg) { model.set(epg); }
        @Override public <T extends STREPGEvent> void onProgramChanged(T newEvent) { programs.add(newEvent.getTitle()); }
        /**
         * Updates to the current program are ignored, so only changes of program are counted.
         */
        @Override public <T extends STREPGEvent> void onProgramUpdated(T event) { }
    }

    @Test
    public void playbackApiGivesMediaWithSourcesForThePhoneAndReportsAnErrorStatus() throws Exception {
        // The caller builds its path from the base URL, project id and media id, so this is the
        // only registered path; any other media id finds no answer.
        server.put("/v1/projects/p1/medias/m1", 200, MEDIA);
        PlaybackApiCaller caller = StreaksApiHelper.getPlaybackApiCaller();
        Recorder recorder = new Recorder();
        caller.addCallback(recorder);
        caller.getOnce(new PlaybackApiSettings.Builder(context).baseUrl(server.url("/v1"))
                .projectId("p1").mediaId("m1").apiKey("key").build());
        await(() -> recorder.model.get() != null);

        // The API key given to the settings must travel as the X-Streaks-Api-Key request header.
        assertEquals("key", server.lastHeaders.getFirst("X-Streaks-Api-Key"));
        List<STRSource> sources = ((STRMedia) recorder.model.get()).getSources();
        // A phone plays no PlayReady: that copy of the DASH source is dropped.
        assertEquals(2, sources.size());
        // The DASH source keeps its Widevine license URL and carries the metrics block parsed from
        // the media.
        assertEquals("dash", sources.get(0).getSourceId());
        assertEquals(DrmType.WIDE_VINE, sources.get(0).getDrmType());
        assertEquals("http://lic.test/wv", sources.get(0).getLicenseUrl());
        assertNotNull(sources.get(0).getMetrics());
        assertEquals("hls", sources.get(1).getSourceId());

        // The same caller with media id "gone", which has no registered path: the failure must
        // arrive through onGetModelFailed rather than onGetMedia.
        caller.getOnce(new PlaybackApiSettings.Builder(context).baseUrl(server.url("/v1"))
                .projectId("p1").mediaId("gone").apiKey("key").build());
        await(() -> recorder.error.get() != null);
        caller.destroy();
    }

    @Test
    public void tvKeepsPlayReadyBehindWidevineAndDrmFreeSources() {
        // Switching Robolectric's UI mode to television makes STRPlatforms.of(context) describe a
        // TV, and on a TV PlayReady is kept.
        shadowOf((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        JsonObject json = JsonParser.parseString(MEDIA).getAsJsonObject();
        // Parses without the network: the sources of the media JSON become STRSource entries that
        // are filtered and ordered for the platform.
        List<STRSource> sources = STRSourceUtil.parse(json, STRPlatforms.of(context));

        // Three entries from two JSON sources: the DASH source once per key system plus the HLS
        // source, ordered Widevine, DRM-free, PlayReady.
        assertEquals(3, sources.size());
        assertEquals(DrmType.WIDE_VINE, sources.get(0).getDrmType());
        assertEquals("hls", sources.get(1).getSourceId());
        assertEquals(DrmType.PLAY_READY, sources.get(2).getDrmType());
        assertEquals("http://lic.test/pr", sources.get(2).getLicenseUrl());
    }

    @Test
    public void liveInfoAndTracksArriveThroughTheirCheckers() throws Exception {
        server.put("/v1/projects/p1/lives/l1", 200,
                "{\"id\":\"l1\",\"epg_id\":\"e1\",\"preview_image\":{\"src\":\"http://img.test/p.jpg\"}}");
        server.put("/v1/projects/p1/medias/m1/tracks", 200,
                "{\"tracks\":[{\"id\":\"t1\",\"kind\":\"subtitles\",\"srclang\":\"ja\",\"src\":\"http://cdn.test/ja.vtt\"}]}");
        LiveInfoApiCaller live = StreaksApiHelper.getLiveInfoApiCaller();
        Recorder liveRecorder = new Recorder();
        live.addCallback(liveRecorder);
        // Both requests are in flight at once; the await below returns only when both recorders
        // hold a model.
        live.getOnce(new LiveInfoSettings.Builder(context).baseUrl(server.url("/v1"))
                .projectId("p1").mediaId("l1").apiKey("key").build());
        TracksChecker tracks = StreaksApiHelper.getTracksChecker();
        Recorder tracksRecorder = new Recorder();
        tracks.addCallback(tracksRecorder);
        tracks.getOnce(new TracksSettings.Builder(context).baseUrl(server.url("/v1"))
                .projectId("p1").mediaId("m1").apiKey("key").build());
        await(() -> liveRecorder.model.get() != null && tracksRecorder.model.get() != null);

        STRLiveInfo info = (STRLiveInfo) liveRecorder.model.get();
        assertEquals("e1", info.getEpgId());
        assertEquals("http://img.test/p.jpg", info.getPreviewImage().getSrc());
        STRTracks.STRTrack track = ((STRTracks) tracksRecorder.model.get()).getTracks().get(0);
        assertEquals("ja", track.getSrclang());
        assertEquals("http://cdn.test/ja.vtt", track.getSrc());

        // No API key and a live id the server has no answer for: the failure must reach this
        // recorder's error slot.
        live.getOnce(new LiveInfoSettings.Builder(context).baseUrl(server.url("/v1"))
                .projectId("p1").mediaId("unknown").build());
        await(() -> liveRecorder.error.get() != null);
    }

    @Test
    public void epgCheckerReportsTheProgramThePositionCrossesInto() throws Exception {
        // Morning 00:00-01:00, nothing until Noon at 01:30.
        server.put("/v1/projects/p1/epgs/e1/3days_events", 200, "{\"items\":["
                + "{\"title\":\"Morning\",\"event_id\":\"a\",\"unique_program_id\":\"A\",\"start_at\":\"2026-01-01T00:00:00.000Z\",\"duration\":3600},"
                + "{\"title\":\"Noon\",\"event_id\":\"b\",\"unique_program_id\":\"B\",\"start_at\":\"2026-01-01T01:30:00.000Z\",\"duration\":3600}]}");
        // Epoch milliseconds at Morning's start; the offsets below add minutes as minutes ×
        // 60_000.
        long start = 1767225600000L; // 2026-01-01T00:00:00Z
        // Thirty minutes after the start lies inside Morning, so the first program reported is
        // Morning.
        AtomicLong position = new AtomicLong(start + 30 * 60_000);
        EPGCheckerImpl checker = new EPGCheckerImpl();
        // The checker reads the position through this provider when it decides the current
        // program, so the test moves playback by setting the AtomicLong.
        checker.setPositionProvider(position::get);
        Recorder recorder = new Recorder();
        checker.addCallback(recorder);
        // Fetches now and then again after each 30_000 ms of main-looper time, as the idleFor
        // further down shows.
        checker.getRepeatedly(new EPGSettings.Builder(context).baseUrl(server.url("/v1"))
                .projectId("p1").epgId("e1").build(), 30_000);
        await(() -> recorder.programs.size() == 1);
        // Both items of the served schedule reach onModelUpdated.
        assertEquals(2, ((STREPG) recorder.model.get()).getItems().size());

        // Minute 75 falls in the gap between Morning's end at 60 and Noon's start at 90; the gap
        // is reported as a program titled SPACE.
        position.set(start + 75 * 60_000);
        await(() -> recorder.programs.size() == 2);
        // Minute 100 lies inside Noon, which runs from minute 90 to minute 150.
        position.set(start + 100 * 60_000);
        await(() -> recorder.programs.size() == 3);
        assertEquals(Arrays.asList("Morning", "SPACE", "Noon"), recorder.programs);
        // Fetched again after the interval.
        int fetched = server.requests.size();
        // Moving the main looper through the 30-second interval runs the next scheduled fetch,
        // which shows up as a new request on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> server.requests.size() > fetched);
        checker.destroy();
    }

    @Test
    public void epgCheckerReportsAScheduleThatMovedOrWasCleared() throws Exception {
        String path = "/v1/projects/p1/epgs/e1/3days_events";
        // One event template: the third argument completes the time after the hour's leading zero,
        // so "0:00:00" and "1:30:00" give the schedule of the previous test, without event ids.
        String event = "{\"title\":\"%s\",\"unique_program_id\":\"%s\",\"start_at\":\"2026-01-01T0%s.000Z\",\"duration\":3600}";
        server.put(path, 200, "{\"items\":[" + String.format(event, "Morning", "A", "0:00:00") + ","
                + String.format(event, "Noon", "B", "1:30:00") + "]}");
        EPGCheckerImpl checker = new EPGCheckerImpl();
        Recorder recorder = new Recorder();
        checker.addCallback(recorder);
        checker.getRepeatedly(new EPGSettings.Builder(context).baseUrl(server.url("/v1"))
                .projectId("p1").epgId("e1").build(), 30_000);
        await(() -> recorder.model.get() != null);

        // Both programs ten minutes later: as many entries as before, none at an old start.
        server.put(path, 200, "{\"items\":[" + String.format(event, "Morning", "A", "0:10:00") + ","
                + String.format(event, "Noon", "B", "1:40:00") + "]}");
        // Cleared so that the await waits for the model of the refetch and not the one already
        // delivered.
        recorder.model.set(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> recorder.model.get() != null);
        // The refetched model's first item carries Morning's moved start, not its old one.
        assertEquals("2026-01-01T00:10:00.000Z", ((STREPG) recorder.model.get()).getItems().get(0).getStartAt());

        // An empty items array must still produce onModelUpdated, with an empty schedule, rather
        // than leave the last schedule in place.
        server.put(path, 200, "{\"items\":[]}");
        recorder.model.set(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> recorder.model.get() != null);
        assertTrue(((STREPG) recorder.model.get()).getItems().isEmpty());
        checker.destroy();
    }

    @Test
    public void epgEventsParsedOnSeveralThreadsKeepTheirStartTimes() throws Exception {
        // Four threads each parse one fixed start time 5000 times; a thread returns false as soon
        // as any parse gives another value.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> results = new ArrayList<>();
        for (int hour = 10; hour < 14; hour++) {
            String json = "{\"start_at\":\"2026-01-01T" + hour + ":00:00.000Z\"}";
            // For hour 10 the expected value is the base plus 10 × 3_600_000 = 36_000_000 ms.
            long expected = 1767225600000L + hour * 3_600_000L;
            results.add(pool.submit(() -> {
                for (int i = 0; i < 5000; i++) {
                    if (STREPGEvent.parse(JsonParser.parseString(json)).getStartAtMs() != expected) {
                        return false;
                    }
                }
                return true;
            }));
        }
        // get() throws if a task threw, so an exception during parsing also fails the test.
        for (Future<Boolean> result : results) {
            assertTrue(result.get());
        }
        pool.shutdown();
    }

    @Test
    public void liveInfoAndTracksCanBeSerialized() throws Exception {
        STRLiveInfo info = STRLiveInfo.parse(JsonParser.parseString("{\"id\":\"l1\",\"preview_image\":{\"src\":\"http://img.test/p.jpg\"}}"));
        STRTracks tracks = STRTracks.parse(JsonParser.parseString("{\"tracks\":[{\"id\":\"t1\",\"srclang\":\"ja\"}]}"));
        // writeObject throws NotSerializableException if any object reachable from info or tracks
        // is not Serializable; the test passes by throwing nothing, and the bytes are discarded.
        try (ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream())) {
            out.writeObject(info);
            out.writeObject(tracks);
        }
    }

    @Test
    public void mediaWithEverySourceFailedHasNoAssetId() {
        STRSource source = new STRSource("http://cdn.test/a.m3u8", DeliveryMethod.HLS);
        // The media holds a single source; once setError marks that source, getAssetId must return
        // null.
        STRMedia media = new STRMedia(source);
        media.setError(source);
        assertNull(media.getAssetId());
    }

    @Test
    public void ssaiSessionControllerAppliesTheSessionTheServerAnswers() throws Exception {
        // The answer gives the query to append to the video URL, plus the tracking URL and
        // expires_in that reach the listener.
        server.put("/v1/projects/p1/medias/m1/ssai/session", 200,
                "[{\"id\":\"s1\",\"expires_in\":300,\"query\":\"session=abc\",\"trackingUrl\":\"http://track.test/t\"}]");
        // The source URL carries token=tk and the media carries ad_fields k=v; both must appear in
        // the body of the session request.
        STRMedia media = STRMediaUtil.fromJson("{\"id\":\"m1\",\"project_id\":\"p1\",\"ad_fields\":{\"k\":\"v\"},"
                + "\"sources\":[{\"id\":\"src1\",\"src\":\"http://cdn.test/x.m3u8?token=tk\",\"type\":\"" + HLS + "\","
                + "\"ssai\":{\"tracking_type\":\"client\"}}]}", null);
        AtomicReference<Object[]> result = new AtomicReference<>();
        SsaiSessionController controller = new SsaiSessionController();
        // The listener's three arguments (media, tracking URL, expiry seconds) are captured in an
        // array for the asserts.
        controller.setListener((m, trackingUrl, expireSec) -> result.set(new Object[] {m, trackingUrl, expireSec}));
        controller.prepare(media, "ua", server.url("/v1"), "client");
        await(() -> result.get() != null);

        assertEquals(media, result.get()[0]);
        assertEquals("http://track.test/t", result.get()[1]);
        assertEquals(300, result.get()[2]);
        assertTrue(media.getCurrentSource().getVideoUrl().contains("session=abc"));
        // The server records the request line and body as one string, and the JSON body is cut out
        // from its first brace.
        String request = server.requests.get(0);
        assertTrue(request, request.startsWith("POST /v1/projects/p1/medias/m1/ssai/session "));
        JsonObject body = JsonParser.parseString(request.substring(request.indexOf('{'))).getAsJsonObject();
        assertEquals("src1", body.get("id").getAsString());
        // The token sent is the value taken from the query of the source URL.
        assertEquals("tk", body.get("token").getAsString());
        assertEquals("v", body.getAsJsonObject("ads_params").get("k").getAsString());
        controller.release();
    }
}
