/*
 * Runs a simple player screen in landscape with the screen kept on, playing three sample sources
 * from an in-memory playlist. onCreate sets up Youbora analytics, builds the playback controller
 * and connects the analytics adapter and error listener to it. It then attaches the controller to
 * the player view and prepares the first source without starting playback. Next and previous
 * buttons move currentIndex through the playlist and load the chosen source; onResume starts
 * playback, onPause pauses it and onDestroy releases the controller.
 */
package jp.callevex.streaks_player.sample.simple_player.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.StreaksExoPlaybackException;
import com.npaw.youbora.lib6.YouboraLog;
import com.npaw.youbora.lib6.plugin.Options;
import com.npaw.youbora.lib6.plugin.Plugin;
import com.npaw.youbora.lib6.streaks.StreaksAdapter;
import com.npaw.youbora.lib6.utils.youboraconfigutils.YouboraConfigManager;

import java.util.ArrayList;

import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.enums.LifecycleEvent;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.player.PlayerParams;
import jp.melrovio.streaksplayer.player.STRPlayBackController;
import jp.melrovio.streaksplayer.player.STRPlayerListener;
import jp.melrovio.streaksplayer.widget.STRPlayerView;
import jp.melrovio.streaksplayer.widget.controller_view.STRControllerViewEventDispatcher;
import jp.callevex.streaks_player.sample.simple_player.R;

public class MainActivity extends FragmentActivity {

    public static final String TAG = "SimplePlayerSample";

    private STRPlayBackController mPlaybackController;
    private ArrayList<STRSource> playlist;
    /**
     * Index into playlist of the source that is currently loaded; the button handlers keep it
     * within 0 to playlist.size() - 1.
     */
    private Integer currentIndex = 0;

    private Plugin plugin;

    /** リスナー */
    private STRPlayerListener playerListener = new STRPlayerListener() {
        @Override
        public void onReceiveLifecycleEvent(LifecycleEvent lifecycleEvent) {
            switch (lifecycleEvent) {
                case ERROR:
                    Log.e(TAG, "ERROR");
                    break;
                case DRM_ERROR:
                    Log.e(TAG, "DRM_ERROR");
                    break;
                case SOURCE_ERROR:
                    Log.e(TAG, "SOURCE_ERROR");
                    break;
                case DRM_UNSUPPORTED_ERROR:
                    Log.e(TAG, "DRM_UNSUPPORTED_ERROR");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPlayerError(StreaksExoPlaybackException error) {
            Log.e(TAG, "onPlayerError", error);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Youboraを初期化
        initPlugin();

        // STRPlayBackControllerクラス作成
        mPlaybackController = new STRPlayBackController.Builder(this)
                .build();

        // 再生パラメータ設定
        mPlaybackController.getCurrentPlaybackParams().autoPlay(false);

        // YouboraAdapterをセット
        setStreaksAdapter();

        // イベントリスナーをセット
        mPlaybackController.addPlayerListener(playerListener);

        // プレイヤーパラメータ生成
        PlayerParams playerParams = new PlayerParams()
                .maxVideoSize(1000, 1000)
                .minVideoSize(100, 100)
                .maxBitrate(1000000)
                .maxAudioChannelCount(2)
                .viewportSize(1000, 500, true)
                .maxAudioBitrate(100000)
                .preferredAudioLanguage("ja")
                .preferredTextLanguage("ja")
                ;

        // PlayerViewの取得
        STRPlayerView playerView = findViewById(R.id.player_view);

        // Playerのコントローラーのカスタマイズ
        playerView.setUseParts(new int[]{STRPlayerView.PART_PLAY_PAUSE, STRPlayerView.PART_REWIND,
                STRPlayerView.PART_FORWARD, STRPlayerView.PART_SEEK_BAR, STRPlayerView.PART_TIME,
                STRPlayerView.PART_SETTINGS, STRPlayerView.PART_CLOSE});

        // Playerのコントローラーのタップハンドリング
        playerView.setEventDispatcher(new STRControllerViewEventDispatcher() {
            // The close part of the controller finishes the activity, which in turn leads to
            // onDestroy releasing the controller.
            @Override
            public boolean onClickClose() {
                Log.d(TAG, "onClickClose");
                // 閉じる処理
                finish();
                return true;
            }
        });

        // プレイヤーをViewにセット
        playerView.setupPlayer(mPlaybackController, playerParams);

        // サンプルソース作成
        STRSource sourceLiveHls;
        sourceLiveHls = new STRSource("https://cph-p2p-msl.akamaized.net/hls/live/2000341/test/master.m3u8", DeliveryMethod.HLS);

        STRSource sourceVodDash;
        sourceVodDash = new STRSource("https://storage.googleapis.com/wvmedia/clear/h264/tears/tears.mpd", DeliveryMethod.MPEG_DASH);

        STRSource sourceVodHls;
        sourceVodHls = new STRSource("http://qthttp.apple.com.edgesuite.net/1010qwoeiuryfg/sl.m3u8", DeliveryMethod.HLS);

        // 再生リストの作成
        this.playlist = new ArrayList<>();
        // The playlist order is DASH VOD, HLS VOD, then live HLS, so playback begins on the DASH
        // source at index 0.
        this.playlist.add(sourceVodDash);
        this.playlist.add(sourceVodHls);
        this.playlist.add(sourceLiveHls);

        final Button next = findViewById(R.id.next);
        next.setOnClickListener(view -> {
            // Example: at index 2 the check 2 < 2 fails, so next does nothing on the last source.
            // Otherwise the new source replaces the current one and is prepared again.
            if(currentIndex < playlist.size() - 1) {
                ++currentIndex;
                mPlaybackController.setSource(playlist.get(currentIndex));
                mPlaybackController.prepare();
            }
        });
        final Button previous = findViewById(R.id.previous);
        previous.setOnClickListener(view -> {
            // At index 0, previous does nothing, so the index never goes negative.
            if(currentIndex != 0) {
                --currentIndex;
                mPlaybackController.setSource(playlist.get(currentIndex));
                mPlaybackController.prepare();
            }
        });

        // The first source is prepared here, but autoPlay was turned off above, so playback starts
        // only from onResume.
        mPlaybackController.setSource(playlist.get(currentIndex));
        mPlaybackController.prepare();

    }

    private void initPlugin() {
        YouboraLog.setDebugLevel(YouboraLog.Level.VERBOSE);
        // Options come from the Youbora configuration manager for this context; the plugin is then
        // created with the application context and bound to this activity.
        Options options = YouboraConfigManager.getInstance().getOptions(this);
        options.setAccountCode("");

        plugin = new Plugin(options, getApplicationContext());
        plugin.setActivity(this);
    }

    private void setStreaksAdapter(){
        // Needs initPlugin to have run first, because otherwise plugin is still null. The Youbora
        // adapter is tied to the controller that exists at this moment, which is why onCreate
        // builds the controller before calling this.
        plugin.setAdapter(new StreaksAdapter(mPlaybackController));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With autoPlay off, this is what starts playback after onCreate, and it also restarts
        // playback after onPause.
        if (!mPlaybackController.isPlaying()) {
            mPlaybackController.play();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume, so leaving the screen stops playback and returning to it resumes
        // playback.
        if (mPlaybackController.isPlaying()) {
            mPlaybackController.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // The controller is released when the activity is destroyed, including after the close
        // part has called finish.
        super.onDestroy();

        // プレイヤーリソースの解放
        mPlaybackController.release();
    }
}
