/*
 * Serves a DASH manifest from a local server and opens STRDownloadTrackSelector's dialog through
 * toggleDownload. It clicks rows inside each tab's exo_track_selection_view, then OK, and records
 * what the callback receives. Chosen tracks should arrive as period/group/track keys, and None on
 * every tab should reach allSelectionCleared. A second test points at a path with no content and
 * expects a single empty key list. awaitDialog polls the fragment manager because the dialog is
 * not ready with its view as soon as toggleDownload returns.
 */
package jp.melrovio.streaksplayer.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.upstream.n;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.R;
import jp.melrovio.streaksplayer.trackselection.TrackSelectionDialog;
import testutil.LocalServer;

/** Choosing the tracks of a DASH manifest for download through the track dialog. */
@RunWith(RobolectricTestRunner.class)
public class STRDownloadTrackSelectorTest {
    /**
     * One period holding two adaptation sets. Group 0 is video, with v360 at track 0 and v720 at
     * track 1. Group 1 is audio, with its only track at 0. These indices give the expected key
     * "0/0/1 0/1/0".
     */
    static final String MPD = "<MPD type=\"static\" mediaPresentationDuration=\"PT12S\"><Period>"
            + "<AdaptationSet contentType=\"video\" mimeType=\"video/mp4\">"
            + "<Representation id=\"v360\" bandwidth=\"500000\" width=\"640\" height=\"360\"/>"
            + "<Representation id=\"v720\" bandwidth=\"1500000\" width=\"1280\" height=\"720\"/></AdaptationSet>"
            + "<AdaptationSet contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"ja\">"
            + "<Representation id=\"a1\" bandwidth=\"128000\"/></AdaptationSet></Period></MPD>";

    @Test
    public void chosenTracksBecomeStreamKeysAndClearingAllIsReported() throws Exception {
        LocalServer server = LocalServer.start();
        server.put("/movie.mpd", 200, MPD);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Each onTrackSelected call adds one string of keys, and each allSelectionCleared call
        // adds "cleared", so the order of callbacks is kept.
        List<String> results = new ArrayList<>();
        STRDownloadTrackSelector selector = new STRDownloadTrackSelector(activity, new n("test"));
        selector.setCallback(new STRDownloadTrackSelector.TrackSelectorCallback() {
            @Override
            public void onTrackSelected(List<STRStreamKey> trackKeys) {
                // Joins keys as "period/group/track" separated by spaces, then trims the trailing
                // space; 720p plus audio Auto gives "0/0/1 0/1/0".
                StringBuilder keys = new StringBuilder();
                for (STRStreamKey key : trackKeys) {
                    keys.append(key.periodIndex).append('/').append(key.groupIndex).append('/').append(key.trackIndex).append(' ');
                }
                results.add(keys.toString().trim());
            }

            @Override
            public void allSelectionCleared() {
                results.add("cleared");
            }
        });
        Uri uri = Uri.parse(server.url("/movie.mpd"));

        // The video tab lists None, Auto, 360p, 720p: choose 720p; audio stays on Auto.
        selector.toggleDownload(fragmentManager, "movie", uri, null);
        TrackSelectionDialog dialog = awaitDialog(fragmentManager);
        // One tab per adaptation set: video, then audio.
        assertEquals(2, tabs(dialog).size());
        ((ViewGroup) tabs(dialog).get(0).getView().findViewById(R.id.exo_track_selection_view)).getChildAt(3).performClick();
        // The OK button sits in the dialog's own view, not in a tab.
        dialog.getView().findViewById(R.id.track_selection_dialog_ok_button).performClick();
        // Runs whatever the OK click queued on the main looper before results is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Audio left on Auto still yields its single track, 0/1/0, next to the chosen video track
        // 0/0/1.
        assertEquals(List.of("0/0/1 0/1/0"), results);

        // None on every tab.
        selector.toggleDownload(fragmentManager, "movie", uri, null);
        dialog = awaitDialog(fragmentManager);
        // Child 0 of each tab's selection view is the None row.
        for (Fragment tab : tabs(dialog)) {
            ((ViewGroup) tab.getView().findViewById(R.id.exo_track_selection_view)).getChildAt(0).performClick();
        }
        dialog.getView().findViewById(R.id.track_selection_dialog_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing every tab is reported through allSelectionCleared, not as an empty key list, so
        // "cleared" is appended after the first result.
        assertEquals(List.of("0/0/1 0/1/0", "cleared"), results);
        server.stop();
    }

    private static TrackSelectionDialog awaitDialog(FragmentManager fragmentManager) throws InterruptedException {
        // A one-element array lets the polling lambda store the dialog, since a captured local
        // variable must be effectively final.
        TrackSelectionDialog[] found = new TrackSelectionDialog[1];
        LocalServer.await(() -> {
            for (Fragment f : fragmentManager.getFragments()) {
                // The dialog is accepted only once its view exists, because the tests find rows
                // and the OK button through getView.
                if (f instanceof TrackSelectionDialog && f.getView() != null) {
                    found[0] = (TrackSelectionDialog) f;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static List<Fragment> tabs(TrackSelectionDialog dialog) {
        // The tabs are the dialog's child fragments in their order; the tests take index 0 to be
        // the video tab.
        return dialog.getChildFragmentManager().getFragments();
    }

    @Test
    public void aManifestThatCannotBeLoadedGivesNoTracks() throws Exception {
        LocalServer server = LocalServer.start();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<List<STRStreamKey>> results = new ArrayList<>();
        STRDownloadTrackSelector selector = new STRDownloadTrackSelector(activity, new n("test"));
        selector.setCallback(new STRDownloadTrackSelector.TrackSelectorCallback() {
            @Override
            public void onTrackSelected(List<STRStreamKey> trackKeys) {
                results.add(trackKeys);
            }

            @Override
            public void allSelectionCleared() {
                results.add(null);
            }
        });

        // Nothing was put at /missing.mpd on this server, so loading the manifest does not
        // succeed.
        selector.toggleDownload(activity.getSupportFragmentManager(), "movie", Uri.parse(server.url("/missing.mpd")), null);
        LocalServer.await(() -> !results.isEmpty());
        // A failed load is reported as one onTrackSelected call with an empty list; a call to
        // allSelectionCleared would have added null instead.
        assertEquals(List.of(List.of()), results);
        server.stop();
    }
}
