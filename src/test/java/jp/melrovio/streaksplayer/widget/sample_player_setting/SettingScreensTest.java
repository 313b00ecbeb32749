/*
 * Drives the settings dialog fragment and the TV settings fragment, both built from one video
 * track group and the speed and pitch lists, by clicking rows of whichever page fragment sits in
 * next_page_area. HostActivity implements the settings callback and records each result as a
 * string, so tests compare the list of results in call order. Each click that changes pages is
 * followed by idle() so its fragment transaction runs before the next lookup; page and list always
 * resolve the current page through the given child fragment manager. Further tests pass the
 * arguments through a Parcel, and recreate the host or take the TV fragment's view down, to check
 * that the open page is restored.
 */
package jp.melrovio.streaksplayer.widget.sample_player_setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.StreaksFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.R;
import jp.melrovio.streaksplayer.model.STRFormat;
import jp.melrovio.streaksplayer.model.STRSwitchableTrackGroup;
import jp.melrovio.streaksplayer.model.STRTrackGroup;
import jp.melrovio.streaksplayer.model.STRTrackGroupArray;

/** The settings dialog and the TV settings fragment, driven through their pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
    /**
     * Both lists are passed with selected index 1, so "1.0" starts selected.
     */
    private static final String[] SPEEDS = {"0.5", "1.0", "2.0"};
    private static final String[] PITCHES = {"0.8", "1.0"};

    /** The activity hosts the screens and receives their results. */
    public static class HostActivity extends FragmentActivity implements STRSamplePlayerSettingCallback {
        /**
         * One entry per callback in call order: "tracks", "speed N" or "pitch N", where N is the
         * chosen index.
         */
        final List<String> results = new ArrayList<>();
        /**
         * The array from the last track callback, kept for the selection checks.
         */
        STRSwitchableTrackGroup[] tracks;

        @Override
        public void onFinishTrackSettings(STRSwitchableTrackGroup[] trackGroupArray) {
            tracks = trackGroupArray;
            results.add("tracks");
        }

        @Override
        public void onFinishSpeedSettings(int speedSelectIndex) {
            results.add("speed " + speedSelectIndex);
        }

        @Override
        public void onFinishPitchSettings(int pitchSelectIndex) {
            results.add("pitch " + pitchSelectIndex);
        }
    }

    private HostActivity activity;
    private STRSwitchableTrackGroup[] groups;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // One video group holding a single STRTrackGroup of two formats: 640x360 at 500 kb/s and
        // 1280x720 at 1.5 Mb/s.
        STRSwitchableTrackGroup video = new STRSwitchableTrackGroup(0, STRSwitchableTrackGroup.TRACK_TYPE_VIDEO);
        video.trackGroupArray = new STRTrackGroupArray(new STRTrackGroup(
                new STRFormat(new StreaksFormat("v1", null, "video/avc", null, 500000, 640, 360, -1, -1, -1, null, 0, 0)),
                new STRFormat(new StreaksFormat("v2", null, "video/avc", null, 1500000, 1280, 720, -1, -1, -1, null, 0, 0))));
        groups = new STRSwitchableTrackGroup[]{video};
    }

    @Test
    public void dialogMenuLeadsToPagesWhoseChoicesReachTheCallback() {
        STRSamplePlayerSettingDialogFragment dialog = new STRSamplePlayerSettingDialogFragment.Builder()
                .trackGroup(groups).speed(SPEEDS, 1).pitch(PITCHES, 1).build();
        dialog.show(activity.getSupportFragmentManager(), STRSamplePlayerSettingDialogFragment.TAG);
        idle();
        FragmentManager pages = dialog.getChildFragmentManager();
        // Three menu rows, for tracks, speed and pitch, at the indexes 0, 1 and 2 the tests click.
        assertEquals(3, list(pages).getChildCount());

        // Menu -> speed -> "2.0" -> OK
        list(pages).getChildAt(1).performClick();
        idle();
        // Speed row 2 is SPEEDS[2], "2.0", and the callback reports that index.
        list(pages).getChildAt(2).performClick();
        // Choosing a row leaves the page in place, so submit is found without idling first.
        page(pages).getView().findViewById(R.id.str_setting_submit).performClick();
        idle();
        // Back at the menu: tracks -> the second video track (None, Auto, 360p, 720p) -> OK
        list(pages).getChildAt(0).performClick();
        idle();
        list(pages).getChildAt(4).performClick();
        page(pages).getView().findViewById(R.id.str_setting_submit).performClick();
        idle();

        assertEquals(List.of("speed 2", "tracks"), activity.results);
        // The track choice arrives as the group's selection: not disabled, group 0, track 1, which
        // is the 720p format.
        assertFalse(activity.tracks[0].disable);
        assertEquals(0, activity.tracks[0].selection.groupIndex);
        assertEquals(1, activity.tracks[0].selection.tracks[0]);
    }

    @Test
    public void tvFragmentReturnsItsChoiceOnBack() {
        STRSamplePlayerTVSettingFragment tv = new STRSamplePlayerTVSettingFragment.Builder()
                .trackGroup(groups).speed(SPEEDS, 1).pitch(PITCHES, 1).build();
        // The TV fragment is added as an ordinary fragment rather than shown as a dialog;
        // commitNow creates its view before its children are looked up.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tv).commitNow();
        idle();
        FragmentManager pages = tv.getChildFragmentManager();

        // Menu -> pitch -> "0.8" -> back
        list(pages).getChildAt(2).performClick();
        idle();
        // Pitch row 0 is PITCHES[0], "0.8".
        list(pages).getChildAt(0).performClick();
        // On an inner page, back returns the choice and goes to the menu, so the press counts as
        // handled.
        assertTrue(tv.handleBackPressed());
        idle();
        // Only the pitch callback ran, with index 0, although no OK was pressed on the TV page.
        assertEquals(List.of("pitch 0"), activity.results);
        // Back on the menu is left to the caller.
        assertFalse(tv.handleBackPressed());
    }

    @Test
    public void screensMadeFromArgumentsReadBackFromAParcelShowTheirTracks() {
        // The arguments go through a Parcel before the dialog is shown, so the track groups must
        // be read back from the Bundle.
        STRSamplePlayerSettingDialogFragment dialog = parceled(new STRSamplePlayerSettingDialogFragment.Builder()
                .trackGroup(groups).speed(SPEEDS, 1).pitch(PITCHES, 1).build());
        dialog.show(activity.getSupportFragmentManager(), STRSamplePlayerSettingDialogFragment.TAG);
        idle();
        list(dialog.getChildFragmentManager()).getChildAt(0).performClick();
        idle();
        // The track page made from the parcelled arguments still lists five rows.
        assertEquals(5, list(dialog.getChildFragmentManager()).getChildCount());
        dialog.dismiss();
        idle();

        STRSamplePlayerTVSettingFragment tv = parceled(new STRSamplePlayerTVSettingFragment.Builder()
                .trackGroup(groups).speed(SPEEDS, 1).pitch(PITCHES, 1).build());
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tv).commitNow();
        idle();
        list(tv.getChildFragmentManager()).getChildAt(0).performClick();
        idle();
        assertEquals(5, list(tv.getChildFragmentManager()).getChildCount());
    }

    @Test
    public void aViewMadeAgainKeepsTheOpenPage() {
        // The dialog, on its speed page, when the activity is made again.
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        new STRSamplePlayerSettingDialogFragment.Builder().trackGroup(groups).speed(SPEEDS, 1).pitch(PITCHES, 1).build()
                .show(host.get().getSupportFragmentManager(), STRSamplePlayerSettingDialogFragment.TAG);
        idle();
        FragmentManager pages = host.get().getSupportFragmentManager()
                .findFragmentByTag(STRSamplePlayerSettingDialogFragment.TAG).getChildFragmentManager();
        list(pages).getChildAt(1).performClick();
        idle();
        // Destroys the activity and builds it again; the FragmentManager restores the dialog and
        // its child fragments from saved state.
        host.recreate();
        idle();
        pages = host.get().getSupportFragmentManager().findFragmentByTag(STRSamplePlayerSettingDialogFragment.TAG)
                .getChildFragmentManager();
        // One back-stack entry, the step from the menu to the speed page, is restored with it.
        assertEquals(1, pages.getBackStackEntryCount());
        // The restored page lists one row per speed.
        assertEquals(SPEEDS.length, list(pages).getChildCount());

        // The TV fragment, on its pitch page, when it comes back from the back stack.
        STRSamplePlayerTVSettingFragment tv = new STRSamplePlayerTVSettingFragment.Builder()
                .trackGroup(groups).speed(SPEEDS, 1).pitch(PITCHES, 1).build();
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().add(android.R.id.content, tv).commitNow();
        idle();
        list(tv.getChildFragmentManager()).getChildAt(2).performClick();
        idle();
        // Replacing tv with an empty Fragment on the back stack takes tv's view down while keeping
        // the fragment; popping the stack creates the view again.
        fm.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        idle();
        fm.popBackStack();
        idle();
        // The child back stack outlives the view, so the pitch page is still open.
        assertEquals(1, tv.getChildFragmentManager().getBackStackEntryCount());
        assertEquals(PITCHES.length, list(tv.getChildFragmentManager()).getChildCount());
        // The first back leaves the pitch page; the second is on the menu and is not handled.
        assertTrue(tv.handleBackPressed());
        idle();
        assertFalse(tv.handleBackPressed());
    }

    /** The fragment with its arguments written to a Parcel and read back, as after the process was made again. */
    private static <T extends Fragment> T parceled(T fragment) {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(fragment.getArguments());
        // Rewinds to the start so readBundle reads what writeBundle wrote.
        parcel.setDataPosition(0);
        // The class loader of STRSwitchableTrackGroup lets the Bundle rebuild the app's own
        // classes.
        Bundle arguments = parcel.readBundle(STRSwitchableTrackGroup.class.getClassLoader());
        parcel.recycle();
        fragment.setArguments(arguments);
        return fragment;
    }

    private static Fragment page(FragmentManager pages) {
        return pages.findFragmentById(R.id.next_page_area);
    }

    private static ViewGroup list(FragmentManager pages) {
        return page(pages).getView().findViewById(R.id.str_setting_list);
    }

    private static void idle() {
        // Runs all work queued on the main looper, including fragment transactions committed with
        // commit().
        shadowOf(Looper.getMainLooper()).idle();
    }
}
