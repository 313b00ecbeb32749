package jp.callevex.streaks_player.sample.sample_factory.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testutil.LocalServer.await;

import android.view.View;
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
import org.robolectric.android.controller.ActivityController;

import jp.callevex.streaks_player.sample.sample_factory.R;
import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.model.STRMedia;
import testutil.LocalServer;

/** CommonPlayerFragment in an activity, playing HLS that a local server serves. */
@RunWith(RobolectricTestRunner.class)
public class CommonPlayerFragmentTest {
    static final String MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\"\n"
            + "low.m3u8\n";
    /** Ten 6 s segments: one minute. */
    static final String VOD = "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-PLAYLIST-TYPE:VOD\n"
            + "#EXTINF:6.0,\ns.ts\n".repeat(10) + "#EXT-X-ENDLIST\n";

    private LocalServer server;
    private View root;
    private CommonPlayerFragment fragment;
    private ActivityController<FragmentActivity> activity;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        // The player goes with its activity, so that it does not play on into the next test.
        activity.pause().stop().destroy();
        server.stop();
    }

    private View view(int id) {
        return root.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void open(String path) {
        CommonPlayerFragment.VideoInfo info = new CommonPlayerFragment.VideoInfo();
        info.title = "VOD";
        info.media = new STRMedia(server.url(path), DeliveryMethod.HLS, "", null);
        fragment = CommonPlayerFragment.newInstance(info);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity.get().getSupportFragmentManager()
                .beginTransaction().add(android.R.id.content, fragment).commitNow();
        root = fragment.requireView();
    }

    @Test
    public void playsPausesSeeksAndShowsTheTime() throws Exception {
        server.put("/vod/master.m3u8", 200, MASTER);
        server.put("/vod/low.m3u8", 200, VOD);
        open("/vod/master.m3u8");
        assertEquals("VOD", text(R.id.name));
        // The first frame takes the shutter and the spinner away and shows the controls.
        await(() -> view(R.id.shutter_view).getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, view(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.controllerGroup).getVisibility());
        assertEquals("00:01:00", text(R.id.duration));
        await(() -> text(R.id.currentTime).equals("00:00:01"));

        view(R.id.pause_button).performClick();
        SeekBar seekBar = (SeekBar) view(R.id.seekBar);
        assertEquals(60, seekBar.getMax());
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(30);
        listener.onStopTrackingTouch(seekBar);
        view(R.id.skip_button).performClick();
        await(() -> text(R.id.currentTime).equals("00:00:40"));
        view(R.id.back_button).performClick();
        await(() -> text(R.id.currentTime).equals("00:00:30"));
        assertEquals(30, seekBar.getProgress());

        view(R.id.play_button).performClick();
        await(() -> text(R.id.currentTime).equals("00:00:31"));
    }

    @Test
    public void aViewMadeAgainFromTheBackStackShowsTheTimeAgain() throws Exception {
        server.put("/vod/master.m3u8", 200, MASTER);
        server.put("/vod/low.m3u8", 200, VOD);
        open("/vod/master.m3u8");
        await(() -> text(R.id.currentTime).equals("00:00:01"));
        // Another page over it and back: the fragment gets a new view, player and progress helper.
        FragmentManager fm = fragment.getParentFragmentManager();
        fm.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        fm.executePendingTransactions();
        fm.popBackStackImmediate();
        root = fragment.requireView();
        await(() -> text(R.id.currentTime).equals("00:00:02"));
    }

    @Test
    public void showsThePlayerError() throws Exception {
        open("/missing.m3u8");
        await(() -> text(R.id.message_view).startsWith("Playerエラーが発生しました"));
        assertEquals(View.VISIBLE, view(R.id.shutter_view).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.progress_bar).getVisibility());
    }
}
