/*
 * Serves an HLS master playlist whose subtitle group points to a WebVTT media playlist, and plays
 * it through STRPlayBackController with an STRSubtitleView in PlayerParams. What that view draws
 * is compared with fresh views given known cues. draw renders any view at 640x360 into a bitmap,
 * and drawText builds the reference image from one cue of text or from null cues. Seeking and
 * idling the main looper move playback into and out of each cue.
 */
package jp.melrovio.streaksplayer.subtitle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.exoplayer2.text.b;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Collections;

import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.player.PlayerParams;
import jp.melrovio.streaksplayer.player.STRPlayBackController;
import testutil.LocalServer;

/** In-stream subtitles: the session hands the cues of an HLS WebVTT track to the STRSubtitleView of its PlayerParams. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class STRSubtitleViewTest {

    private static Bitmap draw(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 640, 360);
        Bitmap bitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static Bitmap drawText(Context context, String text) {
        STRSubtitleView view = new STRSubtitleView(context);
        // A null text gives null cues, the reference for a view that shows nothing.
        view.setCues(text == null ? null : Collections.singletonList(new b(text)));
        return draw(view);
    }

    @Test
    public void showsTheCuesOfTheHlsTextTrack() throws Exception {
        LocalServer server = LocalServer.start();
        server.put("/master.m3u8", 200, "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"ja\",LANGUAGE=\"ja\",DEFAULT=YES,URI=\"subs.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,SUBTITLES=\"subs\"\nvideo.m3u8\n");
        server.put("/video.m3u8", 200, "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXTINF:6.0,\nv0.ts\n#EXTINF:6.0,\nv1.ts\n#EXT-X-ENDLIST\n");
        server.put("/subs.m3u8", 200, "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXTINF:6.0,\ns0.vtt\n#EXTINF:6.0,\ns1.vtt\n#EXT-X-ENDLIST\n");
        // The first cue shows from 1 to 2 s in the first 6-second segment; the second, from 7 to 8
        // s, lies in the second segment.
        server.put("/s0.vtt", 200, "WEBVTT\n\n00:00:01.000 --> 00:00:02.000\nFirst <i>line</i>\n");
        server.put("/s1.vtt", 200, "WEBVTT\n\n00:00:07.000 --> 00:00:08.000\nSecond\n");
        Context context = RuntimeEnvironment.getApplication();
        STRSubtitleView view = new STRSubtitleView(context);
        STRPlayBackController controller = new STRPlayBackController.Builder(context).build();
        controller.createPlayer(new PlayerParams().surfaceView(new SurfaceView(context)).subtitleView(view));
        // With autoPlay off, playback stays at the seek position until play is called.
        controller.getCurrentPlaybackParams().autoPlay(false);
        controller.setSource(new STRSource(server.url("/master.m3u8"), DeliveryMethod.HLS));
        controller.prepare();
        // 1500 ms lies inside the first cue.
        controller.seekTo(1500);
        Bitmap first = drawText(context, "First line");
        // The italic markup must draw the same as the plain text "First line".
        LocalServer.await(() -> draw(view).sameAs(first));

        controller.play();
        // One second of playing from 1.5 s passes the cue's end at 2 s, so the view must draw
        // empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(draw(view).sameAs(drawText(context, null)));
        controller.seekTo(7500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(draw(view).sameAs(drawText(context, "Second")));
        // Guards the checks above: a cue draws differently from an empty view, so sameAs cannot
        // pass by comparing two blank bitmaps.
        assertFalse(drawText(context, "Second").sameAs(drawText(context, null)));
        controller.release();
        server.stop();
    }
}
