/*
 * Drives SinglePlayer directly, without the controller, over an engine and track selector built in
 * setUp, against DASH and HLS manifests from a LocalServer. The engine's listener records each
 * playback state and error into lists. prepare builds a media source through
 * PlayerDataSourceProvider and hands it to the player. Tests wait on the engine and then check
 * duration, liveness, track groups, position and errors through SinglePlayer.
 */
package jp.melrovio.streaksplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testutil.LocalServer.advance;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.StreaksExoPlaybackException;
import com.google.android.exoplayer2.a0;
import com.google.android.exoplayer2.b0;
import com.google.android.exoplayer2.t;
import com.google.android.exoplayer2.trackselection.c;
import com.google.android.exoplayer2.upstream.StreaksHttpDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.model.STRTrackGroupArray;
import testutil.LocalServer;

/** SinglePlayer driving the engine over DASH and HLS manifests that a local server serves. */
@RunWith(RobolectricTestRunner.class)
public class SinglePlayerTest {
    /**
     * One 60 s period holds a video set of 640x360 and 1280x720 and one English audio track, which
     * gives two track groups.
     */
    private static final String MPD = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
            + " mediaPresentationDuration=\"PT1M0S\"><Period>"
            + "<AdaptationSet contentType=\"video\" mimeType=\"video/mp4\">"
            + "<Representation id=\"v1\" bandwidth=\"500000\" width=\"640\" height=\"360\" codecs=\"avc1.4d401e\"/>"
            + "<Representation id=\"v2\" bandwidth=\"1500000\" width=\"1280\" height=\"720\" codecs=\"avc1.4d401f\"/>"
            + "</AdaptationSet><AdaptationSet contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"en\">"
            + "<Representation id=\"a1\" bandwidth=\"128000\" codecs=\"mp4a.40.2\"/></AdaptationSet></Period></MPD>";
    /**
     * Both video variants use the Japanese audio rendition group.
     */
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Japanese\",LANGUAGE=\"ja\",DEFAULT=YES,URI=\"audio.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\",AUDIO=\"aud\"\n"
            + "low.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,CODECS=\"avc1.4d401f,mp4a.40.2\",AUDIO=\"aud\"\n"
            + "high.m3u8\n";
    /** A live playlist (no end tag) of five 6 s segments starting at 2026-01-01T00:00:00Z. */
    private static final String LIVE = "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:100\n"
            + "#EXT-X-PROGRAM-DATE-TIME:2026-01-01T00:00:00.000Z\n"
            + "#EXTINF:6.0,\ns100.ts\n#EXTINF:6.0,\ns101.ts\n#EXTINF:6.0,\ns102.ts\n#EXTINF:6.0,\ns103.ts\n#EXTINF:6.0,\ns104.ts\n";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> states = new ArrayList<>();
    private final List<StreaksExoPlaybackException> errors = new ArrayList<>();
    private LocalServer server;
    private a0 engine;
    private SinglePlayer player;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        c trackSelector = new c(context, new com.google.android.exoplayer2.trackselection.a.d());
        engine = new a0.b(context).a(trackSelector).a(Looper.getMainLooper()).a();
        engine.a(new t.b() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                states.add(playbackState);
            }

            @Override
            public void onPlayerError(StreaksExoPlaybackException error) {
                errors.add(error);
            }
        });
        player = new SinglePlayer(engine, trackSelector, null, null);
    }

    @After
    public void tearDown() {
        player.release();
        server.stop();
    }

    private void prepare(String path) {
        // PlaybackParams::new supplies fresh params whenever the provider asks for them.
        PlayerDataSourceProvider provider = new PlayerDataSourceProvider("test", context, PlaybackParams::new);
        player.prepare(provider.createAdMediaSourceFactory().createMediaSource(Uri.parse(server.url(path))));
    }

    @Test
    public void dashVodPlaysPausesSeeksAndEnds() throws Exception {
        server.put("/vod.mpd", 200, MPD);
        prepare("/vod.mpd");
        LocalServer.await(() -> engine.f() == 3);

        // An exact list fails on any extra state change during preparation.
        assertEquals(List.of(2, 3), states);
        // PT1M0S is 60000 ms.
        assertEquals(60000, player.getDuration());
        assertFalse(player.isLive());
        STRTrackGroupArray groups = player.getCurrentTrackGroupArray();
        assertEquals(2, groups.length);
        // Group 0 holds the two video representations in manifest order, so format 1 is the
        // 1280x720 one.
        assertEquals(1280, groups.get(0).getFormat(1).width);
        assertEquals("en", groups.get(1).getFormat(0).language);

        player.setPlayWhenReady(true);
        advance(2000);
        assertTrue(player.isPlaying());
        assertEquals(2000, player.getCurrentPosition());
        player.setPlayWhenReady(false);
        advance(1000);
        assertEquals(2000, player.getCurrentPosition());

        // The seek lands 2000 ms before the end; at speed 2, 1000 ms of clock covers those 2000 ms
        // of media, so the position stops at the 60000 ms duration.
        player.seekTo(58000);
        advance(10);
        assertEquals(58000, player.getCurrentPosition());
        player.setSpeed(2f);
        player.setPlayWhenReady(true);
        advance(1000);
        assertEquals(4, engine.f());
        assertEquals(60000, player.getCurrentPosition());
        assertTrue(player.isContentComplete(engine.e(), new b0.b()));
    }

    @Test
    public void hlsLiveReportsWindowTracksAndUtcPosition() throws Exception {
        server.put("/live/master.m3u8", 200, MASTER);
        server.put("/live/low.m3u8", 200, LIVE);
        // Only the low variant's playlist is served, yet group 0 is still expected to list both
        // video variants.
        prepare("/live/master.m3u8");
        LocalServer.await(() -> engine.f() == 3);

        assertTrue(player.isLive());
        // Five 6 s segments give a 30000 ms window.
        assertEquals(30000, player.getDuration());
        STRTrackGroupArray groups = player.getCurrentTrackGroupArray();
        assertEquals(2, groups.length);
        assertEquals(2, groups.get(0).length);
        assertEquals("ja", groups.get(1).getFormat(0).language);
        // Playback starts three target durations before the live edge; UTC comes from the program date time.
        assertEquals(12000, player.getCurrentPosition());
        // The expected UTC adds the 12000 ms position to the program date time in epoch
        // milliseconds.
        assertEquals(1767225600000L + 12000, player.getCurrentPositionAsUTC());
    }

    @Test
    public void unreachableManifestEndsInSourceError() throws Exception {
        // Nothing is put at /missing.mpd, so the manifest request gets a 404, which the test reads
        // from the error's cause.
        prepare("/missing.mpd");
        LocalServer.await(() -> !errors.isEmpty());

        assertEquals(0, errors.get(0).a);
        assertEquals(404, ((StreaksHttpDataSource.InvalidResponseCodeException) errors.get(0).getCause()).c);
        assertEquals(1, engine.f());
    }
}
