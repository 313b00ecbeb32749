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

import testutil.LocalServer;

/** Image subtitles: ImageSubtitleController loads WebVTT cues that name images and draws the image of the position. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSubtitleControllerTest {
    private boolean finished;
    private boolean buffered;

    private static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void layout(View video) {
        video.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        video.layout(0, 0, 400, 400);
    }

    /** Left, top, right and bottom of the pixels of the colour. */
    private static int[] boundsOf(Bitmap bitmap, int color) {
        int[] bounds = {-1, -1, -1, -1};
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    bounds[0] = bounds[0] < 0 ? x : Math.min(bounds[0], x);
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
        ImageSubtitleController controller = new ImageSubtitleController(video, 1, new OnSubtitleParseListener() {
            @Override
            public void onParseFinished() {
                finished = true;
            }

            @Override
            public void onParseFailed(Exception e, String url) {
            }
        });
        controller.setVideoAspectRatio(16, 9);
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

        controller.updatePosition(1000);
        LocalServer.await(() -> buffered);
        controller.updatePosition(1100);
        ShadowLooper.idleMainLooper();
        layout(video);
        Bitmap drawn = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        video.draw(new Canvas(drawn));

        assertTrue(server.requests.contains("GET /subs/img/1.png"));
        // 16:9 in 400x400 is 400x225; a 4:1 image fills its width, 100 high, at the bottom.
        assertArrayEquals(new int[] {0, 300, 399, 399}, boundsOf(drawn, Color.RED));
        server.stop();
    }
}
