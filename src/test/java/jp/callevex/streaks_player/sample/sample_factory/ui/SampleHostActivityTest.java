package jp.callevex.streaks_player.sample.sample_factory.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static testutil.LocalServer.await;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import jp.callevex.streaks_player.sample.sample_factory.R;
import jp.callevex.streaks_player.sample.sample_factory.entity.SampleMedia;
import jp.callevex.streaks_player.sample.sample_factory.entity.SampleMediaGroup;
import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import testutil.LocalServer;

/** The host's two lists from the assets, and the player it opens for a tapped row. */
@RunWith(RobolectricTestRunner.class)
public class SampleHostActivityTest {
    private LocalServer server;
    private SampleHostActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SampleHostActivity.class)
                .putExtra(SampleHostActivity.EXTRA_BASE_URL, server.url("/v1"));
        activity = Robolectric.buildActivity(SampleHostActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.sample_list);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private View row(int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private CommonPlayerFragment player() {
        return (CommonPlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.player_container);
    }

    /** Makes row 1 a sample at /vod/master.m3u8 of the local server; the STREAKS-API row moves to 2. */
    private SampleMediaAdapter localSample() {
        SampleMediaAdapter samples = (SampleMediaAdapter) ((ConcatAdapter) list.getAdapter()).getAdapters().get(0);
        samples.setItems(Collections.singletonList(new SampleMediaGroup("VOD", "", Collections.singletonList(
                new SampleMedia("Local VOD", "", server.url("/vod/master.m3u8"), DeliveryMethod.HLS, "", null, null)))));
        samples.notifyDataSetChanged();
        return samples;
    }

    @Test
    public void listsTheSamplesAndOpensThePlayerForTheOneTapped() {
        assertEquals("VOD", text(row(0), R.id.title));
        View sample = row(1);
        assertEquals("HLS VOD", text(sample, R.id.name));
        assertEquals("HLS without DRM", text(sample, R.id.description));
        assertEquals("未ダウンロード", text(sample, R.id.status));
        assertEquals(View.GONE, row(4).findViewById(R.id.description).getVisibility());

        sample.performClick();
        CommonPlayerFragment.VideoInfo info = (CommonPlayerFragment.VideoInfo) player().requireArguments().getSerializable("media");
        assertEquals("HLS VOD", info.title);
        SampleMediaAdapter samples = (SampleMediaAdapter) ((ConcatAdapter) list.getAdapter()).getAdapters().get(0);
        assertEquals(samples.getSTRMedia(1).getAssetId(), info.media.getAssetId());
    }

    @Test
    public void fetchesTheTappedStreaksApiMediaAndPlaysIt() throws Exception {
        View row = row(5);
        assertEquals("sample-api-key", text(row, R.id.apiKeyView));
        // An unknown media gives the no-media message.
        row.performClick();
        await(() -> text(player().requireView(), R.id.message_view).equals("再生可能なメディアがありません"));

        server.put("/v1/projects/sample-project/medias/sample-vod", 200, "{\"id\":\"sample-vod\",\"project_id\":\"sample-project\","
                + "\"type\":\"vod\",\"sources\":[{\"id\":\"hls\",\"src\":\"" + server.url("/vod/master.m3u8") + "\",\"type\":\""
                + DeliveryMethod.HLS.getDeliveryMethodName() + "\"}]}");
        server.put("/vod/master.m3u8", 200, CommonPlayerFragmentTest.MASTER);
        server.put("/vod/low.m3u8", 200, CommonPlayerFragmentTest.VOD);
        row.performClick();
        View player = player().requireView();
        await(() -> player.findViewById(R.id.shutter_view).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void playsARowAgainAfterItFailed() throws Exception {
        SampleMediaAdapter samples = localSample();
        row(1).performClick();
        await(() -> text(player().requireView(), R.id.message_view).startsWith("Playerエラーが発生しました"));

        server.put("/vod/master.m3u8", 200, CommonPlayerFragmentTest.MASTER);
        server.put("/vod/low.m3u8", 200, CommonPlayerFragmentTest.VOD);
        samples.notifyItemChanged(1);
        row(1).performClick();
        View player = player().requireView();
        await(() -> player.findViewById(R.id.shutter_view).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void dropsTheApiAnswerWhenAnotherRowIsOpened() throws Exception {
        localSample();
        View apiRow = row(2);
        View sample = row(1);
        server.put("/v1/projects/sample-project/medias/sample-vod", 200, "{\"id\":\"sample-vod\",\"project_id\":\"sample-project\","
                + "\"type\":\"vod\",\"sources\":[{\"id\":\"hls\",\"src\":\"" + server.url("/api/master.m3u8") + "\",\"type\":\""
                + DeliveryMethod.HLS.getDeliveryMethodName() + "\"}]}");
        server.put("/vod/master.m3u8", 200, CommonPlayerFragmentTest.MASTER);
        server.put("/vod/low.m3u8", 200, CommonPlayerFragmentTest.VOD);
        // No looper turn between the taps, so the API's answer can only come after the sample's screen opened.
        apiRow.performClick();
        sample.performClick();
        View player = player().requireView();
        await(() -> text(player, R.id.currentTime).equals("00:00:01"));
        assertEquals("Local VOD", text(player, R.id.name));
        assertFalse(server.uris.contains("/api/master.m3u8"));
    }
}
