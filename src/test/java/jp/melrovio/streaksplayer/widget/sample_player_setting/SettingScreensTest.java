package jp.melrovio.streaksplayer.widget.sample_player_setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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
    private static final String[] SPEEDS = {"0.5", "1.0", "2.0"};
    private static final String[] PITCHES = {"0.8", "1.0"};

    /** The activity hosts the screens and receives their results. */
    public static class HostActivity extends FragmentActivity implements STRSamplePlayerSettingCallback {
        final List<String> results = new ArrayList<>();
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
        assertEquals(3, list(pages).getChildCount());

        // Menu -> speed -> "2.0" -> OK
        list(pages).getChildAt(1).performClick();
        idle();
        list(pages).getChildAt(2).performClick();
        page(pages).getView().findViewById(R.id.str_setting_submit).performClick();
        idle();
        // Back at the menu: tracks -> the second video track (None, Auto, 360p, 720p) -> OK
        list(pages).getChildAt(0).performClick();
        idle();
        list(pages).getChildAt(4).performClick();
        page(pages).getView().findViewById(R.id.str_setting_submit).performClick();
        idle();

        assertEquals(List.of("speed 2", "tracks"), activity.results);
        assertFalse(activity.tracks[0].disable);
        assertEquals(0, activity.tracks[0].selection.groupIndex);
        assertEquals(1, activity.tracks[0].selection.tracks[0]);
    }

    @Test
    public void tvFragmentReturnsItsChoiceOnBack() {
        STRSamplePlayerTVSettingFragment tv = new STRSamplePlayerTVSettingFragment.Builder()
                .trackGroup(groups).speed(SPEEDS, 1).pitch(PITCHES, 1).build();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tv).commitNow();
        idle();
        FragmentManager pages = tv.getChildFragmentManager();

        // Menu -> pitch -> "0.8" -> back
        list(pages).getChildAt(2).performClick();
        idle();
        list(pages).getChildAt(0).performClick();
        assertTrue(tv.handleBackPressed());
        idle();
        assertEquals(List.of("pitch 0"), activity.results);
        // Back on the menu is left to the caller.
        assertFalse(tv.handleBackPressed());
    }

    private static Fragment page(FragmentManager pages) {
        return pages.findFragmentById(R.id.next_page_area);
    }

    private static ViewGroup list(FragmentManager pages) {
        return page(pages).getView().findViewById(R.id.str_setting_list);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
