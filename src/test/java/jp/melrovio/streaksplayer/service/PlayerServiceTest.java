/*
 * Runs PlayerService under Robolectric while a single Activity moves between foreground and
 * background, with ProcessLifecycleOwner reporting the app's state. Each test starts the service
 * from the intent that newInstance builds, gets a controller from setup and plays an HLS master
 * playlist. It then moves the activity and checks the notification with id 7, the play status, the
 * selected tracks and what the notification's actions do. Time moves only through idle on the main
 * looper, so each step idles long enough for lifecycle and posted work to run. tearDown leaves the
 * static lifecycle stopped before it destroys the service.
 */
package jp.melrovio.streaksplayer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.android.exoplayer2.StreaksFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.R;
import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.player.STRControlDispatcher;
import jp.melrovio.streaksplayer.player.STRPlayBackController;
import jp.melrovio.streaksplayer.player.STRPlayerListener;
import testutil.LocalServer;

/** PlayerService playing an HLS stream from a local server while the app goes to the background and back. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * Two variants of 800000 and 2000000 bit/s, both served with the same 30 s VOD playlist.
     */
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\"\nlow.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,CODECS=\"avc1.4d401f,mp4a.40.2\"\nhigh.m3u8\n";
    private static final String MEDIA = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n"
            + "#EXTINF:10.0,\ns0.ts\n#EXTINF:10.0,\ns1.ts\n#EXTINF:10.0,\ns2.ts\n#EXT-X-ENDLIST\n";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> dispatched = new ArrayList<>();
    private LocalServer server;
    private ActivityController<Activity> activity;
    private PlayerServiceSettings settings;
    private PendingIntent resume;
    private ServiceController<PlayerService> serviceController;
    private PlayerService service;
    private boolean inForeground;
    private STRPlayBackController controller;

    /** Records every command and hands play and pause on to the controller. */
    private final STRControlDispatcher recorder = new STRControlDispatcher() {
        // Play and pause are recorded and also forwarded, so tests can still check playback
        // through the controller.
        public boolean dispatchPlay(STRPlayBackController c) { dispatched.add("play"); c.play(); return true; }
        public boolean dispatchPause(STRPlayBackController c) { dispatched.add("pause"); c.pause(); return true; }
        // Seeking is only recorded; skip and stop return the result of add, which is true for an
        // ArrayList.
        public boolean dispatchSeekTo(STRPlayBackController c, long positionMs) { dispatched.add("seek " + positionMs); return true; }
        public boolean dispatchSkipNext() { return dispatched.add("next"); }
        public boolean dispatchSkipPrevious() { return dispatched.add("previous"); }
        public boolean dispatchStop() { return dispatched.add("stop"); }
    };

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        server.put("/master.m3u8", 200, MASTER);
        server.put("/low.m3u8", 200, MEDIA);
        server.put("/high.m3u8", 200, MEDIA);
        // The 7 here is the notification id that shown reads; the 1000000 bit/s background cap is
        // above the low variant and below the high one.
        settings = new PlayerServiceSettings("bg", "Background", 7, R.drawable.str_ic_play)
                .setContentTitle("Title").setHasNext(true).setHasPrevious(true).setStoppable(true)
                .setBgBitrateIfNotSeparatedMedia(1000000);
        resume = PendingIntent.getActivity(context, 0, new Intent(context, Activity.class), PendingIntent.FLAG_IMMUTABLE);
        // Robolectric installs no content providers, so the one that starts ProcessLifecycleOwner runs here.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // setup takes the activity to resumed, so each test starts in the foreground.
        activity = Robolectric.buildActivity(Activity.class).setup();
        inForeground = true;
    }

    @After
    public void tearDown() {
        // ProcessLifecycleOwner is static: leave it stopped and without this test's service.
        if (inForeground) {
            toBackground();
        }
        // A test that fails before starting the service leaves this null.
        if (serviceController != null) {
            serviceController.destroy();
        }
        server.stop();
    }

    /** Starts the service with the intent newInstance makes, sets it up and plays the stream. */
    private void startAndPlay(STRControlDispatcher dispatcher) throws Exception {
        Intent intent = PlayerService.newInstance(context, settings, resume);
        // startCommand(0, 1) passes flags 0 and start id 1.
        serviceController = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
        service = serviceController.get();
        play(dispatcher);
    }

    private void play(STRControlDispatcher dispatcher) throws Exception {
        // The returned controller is kept so tests can check playback and tracks directly.
        controller = service.setup(dispatcher, null);
        controller.setSource(new STRSource(server.url("/master.m3u8"), DeliveryMethod.HLS));
        controller.prepare();
        // The test goes on only once playback has begun, without any play call of its own.
        LocalServer.await(() -> controller.isPlaying());
    }

    /** The process lifecycle sends ON_STOP 700 ms after the last activity stops. */
    private void toBackground() {
        activity.pause().stop();
        // 800 ms clears the 700 ms delay with some margin.
        idle(800);
        inForeground = false;
    }

    private void toForeground() {
        activity.restart().resume();
        idle(10);
        inForeground = true;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Notification shown() {
        // The id 7 comes from the settings; null means no such notification is posted.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(7);
    }

    private void press(String title) throws Exception {
        for (Notification.Action action : shown().actions) {
            // action.title is a CharSequence, hence contentEquals rather than equals.
            if (title.contentEquals(action.title)) {
                action.actionIntent.send();
                // Sending only queues the intent; idling lets the service handle it before the
                // next press.
                idle(10);
                return;
            }
        }
        // Failing here keeps a missing action from being passed over quietly.
        throw new AssertionError("no action " + title);
    }

    @Test
    public void startedServicePlaysTheSourceInTheForeground() throws Exception {
        startAndPlay(null);

        assertTrue(server.requests.contains("GET /master.m3u8"));
        assertEquals(PlayerService.FG_PLAYING, service.getPlayStatus());
        // In the foreground no notification may be posted.
        assertNull(shown());
    }

    @Test
    public void backgroundShowsNotificationCapsBitrateAndForegroundRemovesIt() throws Exception {
        List<StreaksFormat> videoFormats = new ArrayList<>();
        startAndPlay(null);
        service.addPlayerListener(new STRPlayerListener() {
            @Override
            public void onVideoInputFormatChanged(StreaksFormat format) {
                videoFormats.add(format);
            }
        });

        toBackground();
        Notification notification = shown();
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(6, notification.actions.length);
        assertSame(resume, notification.contentIntent);
        assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(PlayerService.BG_PLAYING, service.getPlayStatus());
        // The last video format switched to must be the 800000 bit/s variant, the only one under
        // the 1000000 cap.
        assertEquals(800000, videoFormats.get(videoFormats.size() - 1).bitrate);

        toForeground();
        assertNull(shown());
        // Coming back removes the notification and takes the service out of the foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Separated media: the background drops the video (renderer 0) and plays on with the audio
        // (renderer 1); the foreground brings the video back.
        service.updateServiceSettings(settings.setSeparatedMedia(true));
        toBackground();
        assertTrue(controller.isPlaying());
        // -1 is expected for the video renderer's group while audio keeps group 0.
        assertEquals(-1, controller.getSelectedTrackGroups()[0].currentSelectedGroupIndex);
        assertEquals(0, controller.getSelectedTrackGroups()[1].currentSelectedGroupIndex);
        toForeground();
        assertEquals(0, controller.getSelectedTrackGroups()[0].currentSelectedGroupIndex);

        // With background play off, leaving the foreground pauses instead.
        service.updateServiceSettings(settings.setEnableBackgroundPlaying(false));
        toBackground();
        assertFalse(controller.isPlaying());
        assertNull(shown());
    }

    @Test
    public void notificationActionsReachTheDispatcherOrTheController() throws Exception {
        startAndPlay(recorder);
        toBackground();
        // Each press must reach the recorder, and the recorded order must match the order of the
        // presses.
        press("Previous");
        press("Next");
        press("Stop");
        press("Pause");
        press("Play");
        assertEquals(List.of("previous", "next", "stop", "pause", "play"), dispatched);

        // Without a dispatcher of its own the service's default one acts on the controller.
        service.releasePlayer();
        // releasePlayer drops the controller, so play sets up a fresh one with the default
        // dispatcher.
        play(null);
        press("Pause");
        assertFalse(controller.isPlaying());
        press("Fast forward");
        // Fast forward from a paused position near 0 should land near 10000 ms; the 500 ms delta
        // allows for where playback was paused.
        assertEquals(10000, controller.getCurrentMsPosition(), 500);
        press("Play");
        assertTrue(controller.isPlaying());
    }

    @Test
    public void aLargeIconArrivingAfterTheSettingsAreGoneIsNotShown() throws Exception {
        server.put("/icon.png", 200, "icon");
        settings.setLargeIconUriStr(server.url("/icon.png"));
        startAndPlay(null);
        // The background notification asks for the icon; its download ends after the settings are dropped.
        toBackground();
        // The icon is requested only once the background notification is built.
        LocalServer.await(() -> server.requests.contains("GET /icon.png"));
        // Thread.sleep passes real time for the server-side download; idle only moves the main
        // looper's clock.
        Thread.sleep(300);
        service.updateServiceSettings(null);
        idle(10);
        // With the settings gone, no notification may remain even after the icon arrives.
        assertNull(shown());
    }
}
