/*
 * Builds an instance of c with three renderers of formats, opens TrackSelectionDialog from what it
 * returns inside a FragmentActivity and checks the tab labels, the rows of the video page and
 * which callbacks run. show builds the dialog with an OK listener that records the dialog's
 * overrides and disabled flag, and a dismiss listener, both appending to one event list. The list
 * order shows what ran when OK and cancel are clicked.
 */
package jp.melrovio.streaksplayer.trackselection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.StreaksFormat;
import com.google.android.exoplayer2.source.w;
import com.google.android.exoplayer2.source.x;
import com.google.android.exoplayer2.trackselection.c;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.R;

/** TrackSelectionDialog over the track selector's mapped tracks: one tab per renderer type, OK and cancel. */
@RunWith(RobolectricTestRunner.class)
public class TrackSelectionDialogTest {

    /**
     * Only id, MIME type, bitrate, size and language vary between tracks; every other argument is
     * fixed at null, -1 or 0.
     */
    private static StreaksFormat format(String id, String mime, int bitrate, int width, int height, String language) {
        return new StreaksFormat(id, null, mime, null, bitrate, width, height, -1, -1, -1, language, 0, 0);
    }

    @Test
    public void tabsPerRendererTypeOkHandsOnOverridesCancelNothing() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        c selector = new c(activity, null);
        // Type codes 2, 1 and 3 are given in this order, and the tabs below come out as Video,
        // Audio and Text in the same order.
        selector.selectTracks(new int[]{2, 1, 3}, new x(
                new w(2, format("v1", "video/avc", 500000, 640, 360, null), format("v2", "video/avc", 1500000, 1280, 720, null)),
                new w(1, format("a1", "audio/mp4a-latm", 128000, -1, -1, "ja")),
                new w(3, format("t1", "text/vtt", -1, -1, -1, "en"))));
        List<String> events = new ArrayList<>();

        TrackSelectionDialog dialog = show(activity, selector, events);
        TabLayout tabs = dialog.getView().findViewById(R.id.track_selection_dialog_tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Video", tabs.getTabAt(0).getText().toString());
        assertEquals("Audio", tabs.getTabAt(1).getText().toString());
        assertEquals("Text", tabs.getTabAt(2).getText().toString());
        // The video page: None, Auto, then the two tracks; choose the 720p one.
        ViewGroup videoTracks = dialog.getView().findViewById(R.id.exo_track_selection_view);
        assertEquals(4, videoTracks.getChildCount());
        videoTracks.getChildAt(3).performClick();
        dialog.getView().findViewById(R.id.track_selection_dialog_ok_button).performClick();
        // Runs the queued click and dismissal work so the OK and dismiss callbacks have finished
        // before events is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The OK listener runs before dismiss; its record shows the first override printed as 0/1
        // for the second video row, with renderer 0 still enabled.
        assertEquals(List.of("ok 0/1 disabled=false", "dismiss"), events);

        events.clear();
        dialog = show(activity, selector, events);
        ((ViewGroup) dialog.getView().findViewById(R.id.exo_track_selection_view)).getChildAt(2).performClick();
        dialog.getView().findViewById(R.id.track_selection_dialog_cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel runs only the dismiss listener.
        assertEquals(List.of("dismiss"), events);
    }

    private static TrackSelectionDialog show(FragmentActivity activity, c selector, List<String> events) {
        // The OK lambda needs the dialog that newInstance is still building, so it reads it from
        // this one-element array, which is filled before any click can occur.
        TrackSelectionDialog[] holder = new TrackSelectionDialog[1];
        holder[0] = TrackSelectionDialog.newInstance(R.string.str_track_selection_title, selector.c(), selector.e(), true, false,
                (d, which) -> {
                    List<c.f> overrides = holder[0].getOverrides(0);
                    // Index 0 is the first renderer given to the selector, the one with the video
                    // formats, read at the moment OK is pressed.
                    events.add("ok " + overrides.get(0).a + "/" + overrides.get(0).b[0] + " disabled=" + holder[0].isDisabled(0));
                },
                d -> events.add("dismiss"));
        holder[0].show(activity.getSupportFragmentManager(), TrackSelectionDialog.TAG);
        // Runs the pending fragment transaction so getView is not null when the dialog is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return holder[0];
    }
}
