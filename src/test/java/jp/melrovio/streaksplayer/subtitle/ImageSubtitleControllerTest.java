/*
 * Loads a WebVTT file whose cue text is an image path relative to a base URL, with the images
 * served from a LocalServer. Each test then moves the controller's position and draws the video
 * FrameLayout into a bitmap to find where the red image landed. load waits for parsing through
 * OnSubtitleParseListener, and drawAfterBuffering waits for
 * ImageSubtitleListener.bufferingComplete before it draws. The last test checks that reset stops
 * the fetching of the image window already under way.
 */
package jp.melrovio.streaksplayer.subtitle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;

import jp.melrovio.streaksplayer.subtitle.inner.ImageSubtitle;
import testutil.LocalServer;

/** Image subtitles: ImageSubtitleController loads WebVTT cues that name images and draws the image of the position. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSubtitleControllerTest {
    /**
     * Set from listener callbacks and polled by LocalServer.await; JUnit builds a new instance for
     * each test, so both start false.
     */
    private boolean finished;
    private boolean buffered;

    private static byte[] png(int width, int height, int color) {
        // A solid single-colour PNG, so every drawn pixel of the image equals the colour that
        // boundsOf looks for.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void layout(View video) {
        layout(video, 400, 400);
    }

    /**
     * Exact measure specs force the given size, and layout places the view at the origin.
     */
    private static void layout(View video, int width, int height) {
        video.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        video.layout(0, 0, width, height);
    }

    /** Buffers the images of the first second, then lays the video out at the size and draws it. */
    private Bitmap drawAfterBuffering(ImageSubtitleController controller, FrameLayout video, int width, int height)
            throws Exception {
        // 1000 ms lies inside the first cue, so the controller buffers its image, and
        // bufferingComplete sets buffered.
        controller.updatePosition(1000);
        LocalServer.await(() -> buffered);
        // A second position after buffering gets the image shown; idling the main looper runs what
        // the controller queued there.
        controller.updatePosition(1100);
        ShadowLooper.idleMainLooper();
        // Laid out again at the target size so the subtitle child is measured and placed before
        // drawing.
        layout(video, width, height);
        Bitmap drawn = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        video.draw(new Canvas(drawn));
        return drawn;
    }

    /** A controller of the mode over the video, its subtitle loaded from the VTT file. */
    private ImageSubtitleController load(FrameLayout video, int mode, LocalServer server) throws Exception {
        ImageSubtitleController controller = new ImageSubtitleController(video, mode, new OnSubtitleParseListener() {
            @Override
            public void onParseFinished() {
                finished = true;
            }

            @Override
            public void onParseFailed(Exception e, String url) {
            }
        });
        // Cue paths resolve against the /subs/ base, so img/1.png is fetched as /subs/img/1.png.
        controller.makeImageSubtitle(new String[] {server.url("/subs/image.vtt")}, server.url("/subs/"),
                new ImageSubtitleListener() {
                    @Override
                    public void imageLoadFail(String url, long timeUs) {
                    }

                    @Override
                    public void startBuffering(boolean userSeek) {
                    }

                    @Override
                    public void bufferingComplete() {
                        buffered = true;
                    }
                });
        LocalServer.await(() -> finished);
        return controller;
    }

    /** Left, top, right and bottom of the pixels of the colour. */
    private static int[] boundsOf(Bitmap bitmap, int color) {
        // -1 marks that no pixel was found; all four stay -1 when the colour is absent.
        int[] bounds = {-1, -1, -1, -1};
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    bounds[0] = bounds[0] < 0 ? x : Math.min(bounds[0], x);
                    // Rows are scanned top-down, so the first match fixes the top and the row of
                    // the last match is the bottom.
                    bounds[1] = bounds[1] < 0 ? y : bounds[1];
                    bounds[2] = Math.max(bounds[2], x);
                    bounds[3] = y;
                }
            }
        }
        return bounds;
    }

    @Test
    public void showsTheImageOfThePositionScaledToTheVideo() throws Exception {
        LocalServer server = LocalServer.start();
        server.put("/subs/image.vtt", 200, "WEBVTT\n\n00:00:00.000 --> 00:00:04.000\nimg/1.png\n");
        server.put("/subs/img/1.png", 200, png(200, 50, Color.RED));
        FrameLayout video = new FrameLayout(RuntimeEnvironment.getApplication());
        layout(video);
        ImageSubtitleController controller = load(video, 1, server);
        // The aspect ratio sets the area the image is scaled into, here 400x225 inside the 400x400
        // layout.
        controller.setVideoAspectRatio(16, 9);

        Bitmap drawn = drawAfterBuffering(controller, video, 400, 400);

        // The recorded request line shows that the image path was resolved against the base URL.
        assertTrue(server.requests.contains("GET /subs/img/1.png"));
        // 16:9 in 400x400 is 400x225; a 4:1 image fills its width, 100 high, at the bottom.
        assertArrayEquals(new int[] {0, 300, 399, 399}, boundsOf(drawn, Color.RED));
        server.stop();
    }

    @Test
    public void anImageTallerThanTheLayoutIsFittedToItsHeight() throws Exception {
        LocalServer server = LocalServer.start();
        server.put("/subs/image.vtt", 200, "WEBVTT\n\n00:00:00.000 --> 00:00:04.000\nimg/1.png\n");
        // 560x400 (1.4) in a 400x225 layout (1.78).
        server.put("/subs/img/1.png", 200, png(560, 400, Color.RED));
        FrameLayout video = new FrameLayout(RuntimeEnvironment.getApplication());
        layout(video, 400, 225);
        ImageSubtitleController controller = load(video, 0, server);

        Bitmap drawn = drawAfterBuffering(controller, video, 400, 225);

        // 225 high and 315 wide, in the middle.
        assertArrayEquals(new int[] {42, 0, 356, 224}, boundsOf(drawn, Color.RED));
        server.stop();
    }

    @Test
    public void resetStopsTheDownloadsOfTheWindowUnderWay() throws Exception {
        LocalServer server = LocalServer.start();
        StringBuilder vtt = new StringBuilder("WEBVTT\n");
        byte[] image = png(20, 10, Color.RED);
        // Sixty one-second cues, each shown for half a second and naming its own image; all are
        // served the same bytes.
        for (int i = 0; i < 60; i++) {
            vtt.append(String.format("\n00:00:%02d.000 --> 00:00:%02d.500\nimg/%d.png\n", i, i, i));
            server.put("/subs/img/" + i + ".png", 200, image);
        }
        server.put("/subs/image.vtt", 200, vtt.toString());
        FrameLayout video = new FrameLayout(RuntimeEnvironment.getApplication());
        layout(video);
        ImageSubtitleController controller = load(video, 0, server);

        // The first window holds all 60 images; reset once the first is being fetched.
        controller.updatePosition(0);
        // Polls for up to about 20 seconds, in 1 ms sleeps, until the first image request reaches
        // the server.
        for (int i = 0; i < 20000 && server.requests.stream().noneMatch(r -> r.contains("/img/")); i++) {
            Thread.sleep(1);
        }
        ((ImageSubtitle) controller.mSubtitle).reset();
        // Image requests counted at the moment of reset; after one second the count is taken
        // again.
        long atReset = server.requests.stream().filter(r -> r.contains("/img/")).count();
        Thread.sleep(1000);

        // At most the images whose requests were on their way.
        long after = server.requests.stream().filter(r -> r.contains("/img/")).count() - atReset;
        assertTrue("fetched after reset: " + after, after <= 2);
        controller.release();
        server.stop();
    }
}
