/*
 * Plays a two-segment HLS VOD from a LocalServer through STRPlayBackController, then runs a
 * ProgressHelper over it. Its listener collects positions into a CopyOnWriteArrayList, because the
 * helper delivers them from its own thread. The test moves the main looper forward by hand and
 * waits in real time for the deliveries. It then checks that shutdown stops the deliveries and
 * that releasing the controller leaves nothing scheduled on the main looper.
 */
package jp.melrovio.streaksplayer.subtitle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.player.PlayerParams;
import jp.melrovio.streaksplayer.player.STRPlayBackController;
import testutil.LocalServer;

/** ProgressHelper polls a playing controller and hands its positions to the listeners until shutdown. */
@RunWith(RobolectricTestRunner.class)
public class ProgressHelperTest {

    /** Waits in real time, without running the main looper, until the helper's thread delivered count positions. */
    private static void awaitSize(List<Long> positions, int count) throws InterruptedException {
        // At most 200 sleeps of 10 ms, about two seconds; it returns without failing, so the
        // assert after it reports the count.
        for (int i = 0; i < 200 && positions.size() < count; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void reportsThePositionAtTheIntervalUntilShutdown() throws Exception {
        LocalServer server = LocalServer.start();
        server.put("/vod.m3u8", 200, "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXTINF:6.0,\ns0.ts\n#EXTINF:6.0,\ns1.ts\n#EXT-X-ENDLIST\n");
        Context context = RuntimeEnvironment.getApplication();
        STRPlayBackController controller = new STRPlayBackController.Builder(context).build();
        controller.createPlayer(new PlayerParams().surfaceView(new SurfaceView(context)));
        controller.setSource(new STRSource(server.url("/vod.m3u8"), DeliveryMethod.HLS));
        controller.prepare();
        LocalServer.await(controller::isPlaying);

        // With these settings the test expects one position for every 100 ms of main-looper time.
        ProgressHelper helper = new ProgressHelper.Builder(controller).setInterval(1000, 100).build();
        List<Long> positions = new CopyOnWriteArrayList<>();
        helper.addListener(positions::add);
        // The reference for the expected values: the i-th position equals start + 100 × i, so
        // eleven deliveries span start to start + 1000.
        long start = controller.getCurrentMsPosition();
        helper.start();
        // 1000 ms of looper time gives eleven positions, at 0, 100, …, 1000 ms after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        awaitSize(positions, 11);

        assertEquals(11, positions.size());
        for (int i = 0; i < positions.size(); i++) {
            assertEquals(start + 100L * i, (long) positions.get(i));
        }

        helper.shutdown();
        // Neither more looper time nor a real-time pause after shutdown may add a position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(200);
        assertEquals(11, positions.size());
        // The polling loop on the player looper has ended too: once the controller is released
        // nothing is left scheduled there.
        controller.release();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // ZERO from getNextScheduledTaskTime means that no task is left queued on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        server.stop();
    }
}
