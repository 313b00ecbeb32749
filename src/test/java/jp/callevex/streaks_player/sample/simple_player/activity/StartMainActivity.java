/*
 * Launches MainActivity through create, start and resume under Robolectric and reaches its private
 * playback controller by reflection. It then clicks the next and previous buttons and finally
 * pauses and destroys the activity. After each step it prints one line with the current source,
 * playing flag, position, duration and which controller-bar views are visible. run moves the main
 * looper forward in step with real time between steps, and show reads both the controller and the
 * activity's views.
 */
package jp.callevex.streaks_player.sample.simple_player.activity;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import jp.callevex.streaks_player.sample.simple_player.R;
import jp.melrovio.streaksplayer.player.STRPlayBackController;

/**
 * Starts the sample app as a user would, in Robolectric, and prints what its screen shows. Not a test:
 * surefire leaves it out unless it is named (README: "Start the sample app").
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {
    /**
     * The player library's view ids that show reports when visible. Each id must exist in the
     * activity's view tree, because show calls getVisibility on the result of findViewById without
     * a null check.
     */
    private static final int[] PARTS = {jp.melrovio.streaksplayer.R.id.str_play_pause, jp.melrovio.streaksplayer.R.id.str_rewind,
            jp.melrovio.streaksplayer.R.id.str_forward, jp.melrovio.streaksplayer.R.id.str_seek_bar,
            jp.melrovio.streaksplayer.R.id.str_position, jp.melrovio.streaksplayer.R.id.str_settings,
            jp.melrovio.streaksplayer.R.id.str_close};

    @Test
    public void start() throws Exception {
        // Sends Robolectric's log output to stdout, so the player's own log lines print among the
        // [screen] lines.
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        MainActivity activity = launch.get();
        // mPlaybackController is private, so it is read by reflection. If it is renamed,
        // getDeclaredField throws NoSuchFieldException and the run stops here.
        Field field = MainActivity.class.getDeclaredField("mPlaybackController");
        field.setAccessible(true);
        STRPlayBackController controller = (STRPlayBackController) field.get(activity);
        // with no internet, the first source ends in a source error after the session's retries (10 x 3 s)
        long end = System.currentTimeMillis() + 40000;
        // Stops waiting once a duration is known, once anything is logged under MainActivity.TAG,
        // or once 40 s have passed, which is longer than the 30 s of retries noted above.
        while (controller.getMsDuration() <= 0 && ShadowLog.getLogsForTag(MainActivity.TAG).isEmpty()
                && System.currentTimeMillis() < end) {
            // Short 100 ms slices let the three exit conditions be checked again often.
            run(100);
        }
        show(activity, controller, "started");
        activity.findViewById(R.id.next).performClick();
        // Gives the newly selected source 5 s of looper and real time before the state is printed.
        run(5000);
        show(activity, controller, "after next");
        activity.findViewById(R.id.previous).performClick();
        run(5000);
        show(activity, controller, "after previous");
        // Pausing before stop and destroy lets show report the controller as it stands after
        // onPause.
        launch.pause();
        show(activity, controller, "paused");
        launch.stop().destroy();
        System.out.println("[screen] destroyed");
    }

    /** Lets the main looper run for ms of real time. */
    private static void run(long ms) throws InterruptedException {
        // The deadline is in real time, so background loading on other threads also moves forward
        // while the main looper is pumped; run(100) makes about ten passes.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Runs main-looper tasks that fall due within the next 10 ms, then sleeps 10 ms so the
            // looper and the wall clock stay roughly in step.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /**
     * Builds the entry names of the visible PARTS views, each with a leading space, and prints
     * them after the controller's state.
     */
    private static void show(MainActivity activity, STRPlayBackController controller, String when) {
        StringBuilder parts = new StringBuilder();
        for (int id : PARTS) {
            View part = activity.findViewById(id);
            if (part.getVisibility() == View.VISIBLE) {
                parts.append(' ').append(activity.getResources().getResourceEntryName(id));
            }
        }
        // A duration of zero or less is printed as "unknown" rather than as a number.
        long duration = controller.getMsDuration();
        System.out.println("[screen] " + when + ": source "
                + (controller.getCurrentSource() == null ? "none" : controller.getCurrentSource().getVideoUrl())
                + ", playing " + controller.isPlaying() + ", position " + controller.getCurrentMsPosition() + " ms of "
                + (duration > 0 ? duration + " ms" : "unknown") + "; controller bar:" + parts);
    }
}
