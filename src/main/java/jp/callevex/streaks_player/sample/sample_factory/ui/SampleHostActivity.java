/*
 * Shows one list built from two adapters, sample rows first and playback API rows after them, with
 * a player fragment above it. A sample tap opens the player with media converted from the row. An
 * API tap opens the player with no media, then asks playbackApiCaller once for that row's project,
 * media and key. The caller's single callback, registered in onCreate, hands the result to
 * whatever playerFragment holds when it fires, which is the fragment opened last.
 */
package jp.callevex.streaks_player.sample.sample_factory.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.callevex.streaks_player.sample.sample_factory.R;
import jp.callevex.streaks_player.sample.sample_factory.SampleDataFactory;
import jp.callevex.streaks_player.sample.sample_factory.entity.SampleMedia;
import jp.melrovio.streaksplayer.download.STROfflinePlaybackManager;
import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.streaks_api.PlaybackApiCaller;
import jp.melrovio.streaksplayer.streaks_api.StreaksApiHelper;
import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.settings.PlaybackApiSettings;

/**
 * A plain host for the sample screens: the sample list and the STREAKS-API list below, and above them
 * CommonPlayerFragment for the row tapped. The extra EXTRA_BASE_URL points the Playback API at a server.
 */
public class SampleHostActivity extends FragmentActivity {

    /**
     * Read on every API tap; when the intent lacks it, getStringExtra yields null and that null is
     * passed to baseUrl.
     */
    public static final String EXTRA_BASE_URL = "base_url";

    private PlaybackApiCaller playbackApiCaller;

    /**
     * Replaced on each openPlayer; the fetch callbacks read it when they fire, not when the
     * request was made.
     */
    private CommonPlayerFragment playerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sample_host_activity);
        SampleDataFactory factory = new SampleDataFactory();

        SampleMediaAdapter sampleAdapter = new SampleMediaAdapter(factory.createSampleMedias(this), STROfflinePlaybackManager.getInstance());
        sampleAdapter.setCallback(new SampleMediaAdapter.Callback() {
            @Override
            public void onHeaderSelected(String header, int position) {
            }

            @Override
            public void onItemSelected(SampleMedia media, STRMedia strMedia, int position) {
                openPlayer(media.name, media.description, sampleAdapter.convertSTRMedia(media));
            }
        });

        // A tapped STREAKS-API row opens the player at once; the fetched media (or null) follows.
        playbackApiCaller = StreaksApiHelper.getPlaybackApiCaller();
        // A failed fetch still calls setMedia, with null, so the fragment opened for the row hears
        // of the failure too.
        playbackApiCaller.addCallback(new StreaksApiCallback.PlaybackApiCallback() {
            @Override
            public void onGetMedia(STRMedia media) {
                playerFragment.setMedia(media);
            }

            @Override
            public void onGetModelFailed(Exception e) {
                playerFragment.setMedia(null);
            }
        });
        StreaksApiMediaAdapter apiAdapter = new StreaksApiMediaAdapter();
        apiAdapter.setItems(factory.createStreaksApiMedias(this));
        apiAdapter.setCallback((media, position) -> {
            openPlayer(media.name, null, null);
            // getOnce comes after openPlayer, so the stopGetModel inside openPlayer runs before
            // this request rather than after it.
            playbackApiCaller.getOnce(new PlaybackApiSettings.Builder(this)
                    .baseUrl(getIntent().getStringExtra(EXTRA_BASE_URL))
                    .projectId(media.projectId)
                    .mediaId(media.mediaId)
                    .apiKey(media.apiKey)
                    .build());
        });

        RecyclerView list = findViewById(R.id.sample_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // ConcatAdapter shows the sample rows first and then the API rows, in one scroll.
        list.setAdapter(new ConcatAdapter(sampleAdapter, apiAdapter));
    }

    @Override
    protected void onDestroy() {
        playbackApiCaller.destroy();
        super.onDestroy();
    }

    private void openPlayer(String title, String description, STRMedia media) {
        // Every open, from either list, first calls stopGetModel, so a fetch started for an
        // earlier API row is asked to stop before its fragment is replaced.
        playbackApiCaller.stopGetModel();
        CommonPlayerFragment.VideoInfo info = new CommonPlayerFragment.VideoInfo();
        info.title = title;
        info.description = description;
        info.media = media;
        playerFragment = CommonPlayerFragment.newInstance(info);
        // Now, so that the fragment has its views when a fetched media arrives.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.player_container, playerFragment)
                .commitNow();
    }
}
