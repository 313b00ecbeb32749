/*
 * Loads WebVTT files from a local server into a TextSubtitleController attached to a 640x360
 * FrameLayout, renders that layout to bitmaps at chosen playback positions and checks the result
 * by exact pixel colour. The parse listener is the only link between the controller's loading and
 * the tests: it sets finished on success and collects one URL per file that could not be loaded or
 * parsed, and each test waits on one of these before drawing. drawAt feeds a position, lets the
 * main looper run, lays the container out again and draws it. rowsOf and assertShows then read
 * those drawings back.
 */
package jp.melrovio.streaksplayer.subtitle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.google.android.exoplayer2.text.b;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import testutil.LocalServer;

/** Side-loaded WebVTT text: TextSubtitleController draws the cue for the position in its caption view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextSubtitleControllerTest {
    private LocalServer server;
    private final FrameLayout video = new FrameLayout(RuntimeEnvironment.getApplication());
    /**
     * Filled by onParseFailed with one URL per failed file; the failure test waits until it holds
     * two entries instead of waiting on finished.
     */
    private final List<String> failed = new ArrayList<>();
    /**
     * Set only by onParseFinished; tests pass a check of it to LocalServer.await before drawing
     * anything.
     */
    private boolean finished;

    private final OnSubtitleParseListener listener = new OnSubtitleParseListener() {
        @Override
        public void onParseFinished() {
            finished = true;
        }

        @Override
        public void onParseFailed(Exception e, String url) {
            failed.add(url);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        // Gives the container its fixed size before any controller adds views to it, so later
        // bitmaps are never created with a zero width or height.
        layout();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void layout() {
        // EXACTLY specs pin the size at 640x360, so every bitmap has the same dimensions and row
        // numbers can be compared across draws; drawAt repeats this so views the controller added
        // or changed since the last pass are measured and placed before drawing.
        video.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        video.layout(0, 0, 640, 360);
    }

    /** Draws the video view (with the subtitle over it) after the caption view got the cues for positionMs. */
    private Bitmap drawAt(TextSubtitleController controller, long positionMs) {
        controller.updatePosition(positionMs);
        // Work the controller posted to the main looper runs here; without it the caption view
        // could still hold the previous position's cues when drawn.
        ShadowLooper.idleMainLooper();
        layout();
        return draw(video);
    }

    private static Bitmap draw(View view) {
        // ARGB_8888 stores full colour values, so getPixel can be compared with opaque constants
        // such as Color.WHITE and Color.RED.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static STRSubtitleView captionView(ViewGroup group) {
        // Searches depth first in child order and returns the first STRSubtitleView found, or null
        // when no descendant is one.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof STRSubtitleView) {
                return (STRSubtitleView) child;
            }
            if (child instanceof ViewGroup && captionView((ViewGroup) child) != null) {
                return captionView((ViewGroup) child);
            }
        }
        return null;
    }

    /** The first and last rows that hold a pixel of the colour. */
    private static int[] rowsOf(Bitmap bitmap, int color) {
        int first = -1;
        int last = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Only exact colour matches count, so blended edge pixels are ignored, and break
                // moves on to the next row after the first hit in a row. Example: white text on
                // rows 300 to 318 gives {300, 318}; a drawing without the colour leaves {-1, -1}.
                if (bitmap.getPixel(x, y) == color) {
                    first = first < 0 ? y : first;
                    last = y;
                    break;
                }
            }
        }
        return new int[] {first, last};
    }

    /** The caption view shows exactly this text when its drawing equals that of the text set by hand. */
    private void assertShows(Bitmap drawn, String text) {
        STRSubtitleView view = captionView(video);
        // Replaces whatever cues the controller set with a one-element list built from text and
        // redraws; sameAs holds only when every pixel equals the drawing from the parsed file, so
        // the text, position and style must all agree.
        view.setCues(Collections.singletonList(new b(text)));
        assertTrue(drawn.sameAs(draw(video)));
    }

    @Test
    public void showsTheCueOfThePositionFromTwoFiles() throws Exception {
        server.put("/a.vtt", 200, "WEBVTT\n\n1\n00:00:01.000 --> 00:00:02.000 align:center\nHello <v Bob>there</v>\n");
        server.put("/b.vtt", 200, "WEBVTT\n\nNOTE second file\n\n00:00:05.000 --> 00:00:06.000\nSecond &amp; last\n");
        TextSubtitleController controller = new TextSubtitleController(video, listener);
        controller.makeTextSubtitle(new String[] {server.url("/a.vtt"), server.url("/b.vtt")});
        // Both files are parsed before finished is set; drawing earlier could miss the second
        // file's cue.
        LocalServer.await(() -> finished);

        assertTrue(failed.isEmpty());
        Bitmap first = drawAt(controller, 1500);
        // The view is 360 px tall, so a first white row below 180 places the cue in the lower half
        // of the video.
        assertTrue(rowsOf(first, Color.WHITE)[0] > 180);
        // The voice span's tags are not drawn; only its inner text remains next to "Hello".
        assertShows(first, "Hello there");
        // 3000 ms falls between the first file's cue (1 to 2 s) and the second's (5 to 6 s), so
        // nothing white is drawn and rowsOf reports -1.
        assertEquals(-1, rowsOf(drawAt(controller, 3000), Color.WHITE)[0]);
        // The second file's NOTE block produces no cue, and &amp; is drawn as a single ampersand.
        assertShows(drawAt(controller, 5500), "Second & last");

        controller.release();
        // release takes every view the controller added back out of the container.
        assertEquals(0, video.getChildCount());
    }

    @Test
    public void styleAndSizeSettersChangeTheDrawing() throws Exception {
        server.put("/a.vtt", 200, "WEBVTT\n\n00:00:00.000 --> 00:00:10.000\nStyled\n");
        TextSubtitleController controller = new TextSubtitleController(video, listener);
        controller.makeTextSubtitle(new String[] {server.url("/a.vtt")});
        LocalServer.await(() -> finished);
        // Height of the default white text, kept as the baseline for the size check below.
        int[] defaultRows = rowsOf(drawAt(controller, 1000), Color.WHITE);

        controller.setStyle(new STRCaptionStyleCompat(Color.RED, Color.BLUE, Color.TRANSPARENT,
                STRCaptionStyleCompat.EDGE_TYPE_NONE, Color.BLACK, Typeface.DEFAULT_BOLD));
        controller.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
        // Drawn without drawAt: the style and size setters must change the cue already shown, with
        // no new position and no looper run.
        Bitmap styled = draw(video);

        // With the first colour set to red, no pixel of the default white text remains.
        assertArrayEquals(new int[] {-1, -1}, rowsOf(styled, Color.WHITE));
        int[] red = rowsOf(styled, Color.RED);
        // The red text must span more than twice as many rows as the default text; for example
        // default rows 300 to 315 (15 rows) require the red span to exceed 30 rows.
        assertTrue(red[1] - red[0] > 2 * (defaultRows[1] - defaultRows[0]));
        // At least one pixel has the second colour given to the style.
        assertTrue(rowsOf(styled, Color.BLUE)[0] >= 0);
    }

    @Test
    public void unloadableAndUnparsableFilesReachTheFailure() throws Exception {
        server.put("/bad.vtt", 200, "not a subtitle\n");
        TextSubtitleController controller = new TextSubtitleController(video, listener);
        // One URL has nothing on the server behind it; the other answers 200 with text that lacks
        // the WEBVTT header.
        controller.makeTextSubtitle(new String[] {server.url("/missing.vtt"), server.url("/bad.vtt")});
        // Waits on two failure callbacks instead of the finished flag.
        LocalServer.await(() -> failed.size() == 2);

        assertTrue(failed.contains(server.url("/missing.vtt")));
        assertTrue(failed.contains(server.url("/bad.vtt")));
        // No file gave a cue, so nothing white is drawn at position 0.
        assertFalse(rowsOf(drawAt(controller, 0), Color.WHITE)[0] >= 0);
    }
}
