/*
 * Serves a small HLS VOD from a local server and attaches an STRPlayBackController to an
 * STRPlayerView that is the content of a FragmentActivity. Each test waits until the view's
 * duration text reads 0:12, then works the view's buttons, seek bar and settings dialog and reads
 * the controller's state back. Both tests turn autoplay off before setupPlayer, so playback starts
 * only from the play/pause button, and each releases the controller at the end. The second test
 * starts from a source list whose first entry the server cannot answer.
 */
package jp.melrovio.streaksplayer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.LocalServer.advance;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import jp.melrovio.streaksplayer.R;
import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.player.PlayerParams;
import jp.melrovio.streaksplayer.player.STRPlayBackController;
import jp.melrovio.streaksplayer.widget.controller_view.STRControllerViewEventDispatcher;
import jp.melrovio.streaksplayer.widget.sample_player_setting.STRSamplePlayerSettingDialogFragment;
import testutil.LocalServer;

/** The player view driving a controller over a 12 s 720p HLS VOD that a local server serves. */
@RunWith(RobolectricTestRunner.class)
public class STRPlayerViewTest {
    /**
     * One variant at 1280x720; the content frame is later expected to have the matching 16:9
     * ratio.
     */
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,CODECS=\"avc1.4d401f,mp4a.40.2\"\nmedia.m3u8\n";
    /**
     * A VOD playlist of two 6.0 s segments, which gives the 12 s duration shown as 0:12.
     */
    private static final String MEDIA = "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-PLAYLIST-TYPE:VOD\n"
            + "#EXTINF:6.0,\ns0.ts\n#EXTINF:6.0,\ns1.ts\n#EXT-X-ENDLIST\n";

    private LocalServer server;
    private FragmentActivity activity;
    private STRPlayerView view;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        server.put("/master.m3u8", 200, MASTER);
        server.put("/media.m3u8", 200, MEDIA);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        view = new STRPlayerView(activity);
        // Making the view the content attaches it to a window, so it is laid out and its children
        // get real sizes.
        activity.setContentView(view);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void drivesTheControllerThroughTheSelectedParts() throws Exception {
        // A one-element array lets the anonymous dispatcher increment the count.
        int[] closes = {0};
        // Rewind and forward are not in the list, so their buttons are expected to be GONE below.
        view.setUseParts(new int[]{STRPlayerView.PART_PLAY_PAUSE, STRPlayerView.PART_SEEK_BAR, STRPlayerView.PART_TIME,
                STRPlayerView.PART_SETTINGS, STRPlayerView.PART_CLOSE});
        view.setEventDispatcher(new STRControllerViewEventDispatcher() {
            @Override
            public boolean onClickClose() {
                closes[0]++;
                return true;
            }
        });
        STRPlayBackController controller = new STRPlayBackController.Builder(activity).build();
        // Set before setupPlayer and prepare, so prepared media waits for the play button.
        controller.getCurrentPlaybackParams().autoPlay(false);
        view.setupPlayer(controller, new PlayerParams());
        controller.setSource(new STRSource(server.url("/master.m3u8"), DeliveryMethod.HLS));
        controller.prepare();
        TextView duration = view.findViewById(R.id.str_duration);
        // Polls until the duration text reads 0:12, 12 s formatted as m:ss.
        LocalServer.await(() -> "0:12".equals(duration.getText().toString()));

        // The first frame went to the view's surface: the shutter is gone, the ratio is the video's.
        assertEquals(View.GONE, view.findViewById(R.id.str_shutter).getVisibility());
        View frame = view.findViewById(R.id.str_content_frame);
        // 1280/720 is 1.777…, so the frame's width over height must land within 0.01 of 16/9.
        assertEquals(16 / 9f, (float) frame.getWidth() / frame.getHeight(), 0.01f);
        assertEquals(View.GONE, view.findViewById(R.id.str_rewind).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.str_forward).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.str_seek_bar).getVisibility());

        view.findViewById(R.id.str_play_pause).performClick();
        // Moves the clock forward 2000 ms so playback time passes and the view's refresh runs.
        advance(2000);
        SeekBar seekBar = view.findViewById(R.id.str_seek_bar);
        assertTrue(controller.isPlaying());
        // Refreshed every 500 ms while playing.
        assertTrue(seekBar.getProgress() >= 1500 && seekBar.getProgress() <= 2000);
        // The position text is m:ss of the seek bar value; for example progress 1800 gives "0:0" +
        // 1 = "0:01". This string form holds only below 10 s.
        assertEquals("0:0" + seekBar.getProgress() / 1000, ((TextView) view.findViewById(R.id.str_position)).getText().toString());
        view.findViewById(R.id.str_play_pause).performClick();
        advance(1000);
        assertFalse(controller.isPlaying());

        // The listener the view set on the seek bar, read from the shadow so a drag can be played
        // through without touch events.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(8000);
        // Start, move to 8000, stop: the order of calls a user's drag produces; afterwards the
        // controller must report 8000 ms.
        drag.onStopTrackingTouch(seekBar);
        advance(100);
        assertEquals(8000, controller.getCurrentMsPosition());

        // Settings: menu -> speed -> "2.0" -> OK reaches the controller.
        view.findViewById(R.id.str_settings).performClick();
        advance(100);
        // The view hosts the settings dialog inside a fragment tagged STRPlayerViewSettingsHost,
        // so the dialog and its pages are reached through nested child fragment managers.
        Fragment host = activity.getSupportFragmentManager().findFragmentByTag("STRPlayerViewSettingsHost");
        FragmentManager pages = ((STRSamplePlayerSettingDialogFragment) host.getChildFragmentManager()
                .findFragmentByTag(STRSamplePlayerSettingDialogFragment.TAG)).getChildFragmentManager();
        // The list is looked up again before each click because selecting a row replaces the page
        // fragment in next_page_area.
        settingList(pages).getChildAt(1).performClick();
        advance(100);
        settingList(pages).getChildAt(5).performClick();
        pages.findFragmentById(R.id.next_page_area).getView().findViewById(R.id.str_setting_submit).performClick();
        advance(100);
        assertEquals(2f, controller.getSpeed(), 0f);

        view.findViewById(R.id.str_close).performClick();
        // Clicking close calls the dispatcher's onClickClose exactly once.
        assertEquals(1, closes[0]);
        controller.release();
    }

    @Test
    public void keepsTheControllerAfterAFallback() throws Exception {
        STRPlayBackController controller = new STRPlayBackController.Builder(activity).build();
        controller.getCurrentPlaybackParams().autoPlay(false);
        view.setupPlayer(controller, new PlayerParams());
        // The first source answers 404; the session falls back to the second.
        controller.setMedia(new STRMedia.Builder().sources(new ArrayList<>(Arrays.asList(
                new STRSource(server.url("/missing.m3u8"), DeliveryMethod.HLS),
                new STRSource(server.url("/master.m3u8"), DeliveryMethod.HLS)))).build());
        controller.prepare();
        TextView duration = view.findViewById(R.id.str_duration);
        // A duration of 0:12 means the second source was prepared after the first failed.
        LocalServer.await(() -> "0:12".equals(duration.getText().toString()));

        view.findViewById(R.id.str_play_pause).performClick();
        // Play reports playing at once, so the view still drives the same controller after the
        // fallback.
        assertTrue(controller.isPlaying());
        controller.release();
    }

    private static ViewGroup settingList(FragmentManager pages) {
        // The list of whichever page fragment currently sits in next_page_area.
        return pages.findFragmentById(R.id.next_page_area).getView().findViewById(R.id.str_setting_list);
    }
}
