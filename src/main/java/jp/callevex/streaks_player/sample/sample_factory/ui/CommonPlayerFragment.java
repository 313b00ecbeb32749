/*
 * Plays one video inside a fragment. The VideoInfo given to newInstance travels through the
 * argument bundle into onCreate, and onCreateView builds an STRPlayBackController on the layout's
 * surface view, prepares the media if it is present, and wires up the buttons and seek bar. Player
 * callbacks drive the aspect ratio, shutter, error text, buffering spinner and controller
 * visibility. A ProgressHelper reports positions to SeekBarHelper, which forwards them through
 * uiHandler to setCurrentTime. Every use of the player first checks strPlayBackController for
 * null, because releasePlayer clears it on a player error and in onDestroyView.
 */
package jp.callevex.streaks_player.sample.sample_factory.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.StreaksExoPlaybackException;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import jp.melrovio.streaksplayer.model.DashSkipOption;
import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.model.STRTrackGroupArray;
import jp.melrovio.streaksplayer.player.PlaybackParams;
import jp.melrovio.streaksplayer.player.PlayerParams;
import jp.melrovio.streaksplayer.player.STRPlayBackController;
import jp.melrovio.streaksplayer.player.STRPlayerListener;
import jp.melrovio.streaksplayer.subtitle.ProgressHelper;
import jp.callevex.streaks_player.sample.sample_factory.R;
import jp.callevex.streaks_player.sample.sample_factory.databinding.CommonPlayerFragmentBinding;

/**
 * 動画を再生する PlayerFragment です
 *
 * @see #newInstance(VideoInfo)
 */
public class CommonPlayerFragment extends Fragment {

    public static final String TAG = CommonPlayerFragment.class.getSimpleName();

    private static final int MSG_ON_PROGRESS = 1;

    /**
     * Formats a millisecond count as elapsed time: with the UTC zone set below, 3,723,000 ms
     * prints as 01:02:03 instead of being shifted by the device's time zone offset.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.JAPAN);

    static {
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The VideoInfo is serialized into the arguments under "media", the same key onCreate reads,
     * so it survives fragment re-creation.
     */
    public static CommonPlayerFragment newInstance(VideoInfo item) {

        CommonPlayerFragment fragment = new CommonPlayerFragment();
        Bundle args = new Bundle();
        args.putSerializable("media", item);
        fragment.setArguments(args);
        return fragment;
    }

    private STRPlayBackController strPlayBackController;

    private CommonPlayerFragmentBinding binding;

    private static final long SKIP_MS = 10 * 1000L;

    /**
     * 引数で渡された動画情報
     */
    private VideoInfo item;

    private boolean isShowingProgressBar = false;

    private ProgressHelper progressHelper;

    private SeekBarHelper seekBarHelper;

    private Handler uiHandler;

    /**
     * Handles only MSG_ON_PROGRESS, whose obj must be the boxed Long sent by
     * SeekBarHelper.onProgress; any other message returns false, so it is not marked as handled.
     */
    private Handler.Callback uiHandlerCallback = msg -> {
        if (msg.what == MSG_ON_PROGRESS) {
            setCurrentTime((Long) msg.obj);
            return true;
        }
        return false;
    };


    /**
     * Ensures progressHelper.start() runs only on the first STATE_READY of each view, not on every
     * later ready state.
     */
    private boolean isMoviePlayed = false;

    private STRPlayerListener playerListener = new STRPlayerListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float widthHeightRatio) {
            float videoViewAspectRatio;

            // A zero height would make the ratio infinite or NaN, so a square ratio is used
            // instead; otherwise the pixel ratio is scaled by widthHeightRatio, so 1920x1080 with
            // a ratio of 1.0 gives about 1.78.
            if (height == 0) {
                videoViewAspectRatio = 1;
            } else {
                videoViewAspectRatio = width * widthHeightRatio / height;
            }
            binding.videoFrame.setAspectRatio(videoViewAspectRatio);
        }

        @Override
        public void onRenderedFirstFrame() {
            // The first rendered frame means playback works, so the shutter and any earlier error
            // message are hidden.
            binding.shutterView.setVisibility(View.INVISIBLE);
            hideMessageView();
        }

        @Override
        public void onTracksChanged(STRTrackGroupArray strTrackGroupArray) {
            Log.d(TAG, "onTracksChanged");
            // Rechecks controller visibility, and shows the shutter with an error when the new
            // track set is empty.
            changeControllerVisibility();
            showShutterViewIfNeed();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            changeControllerVisibility();
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
            if (strPlayBackController == null) {
                return;
            }
            changeControllerVisibility();
            Log.d(TAG, "onPlayerStateChanged state:" + state + ", playWhenReady:" + playWhenReady);
            if (!isMoviePlayed
                    && state == Player.STATE_READY) {
                isMoviePlayed = true;
                progressHelper.start();
            }
            // The spinner follows buffering only: any other state hides it. The seek bar and time
            // labels are refreshed from the controller on every state change.
            changeProgressBarVisibility(state == Player.STATE_BUFFERING);
            updateProgressBar();
        }

        @Override
        public void onPlayerError(StreaksExoPlaybackException streaksError) {
            Log.e(TAG, "onPlayerError", streaksError);
            streaksError.printStackTrace();
            // Releasing nulls strPlayBackController, so the buttons, the seek bar and later
            // callbacks become no-ops; the shutter hides the last frame behind the error text.
            releasePlayer();
            binding.shutterView.setVisibility(View.VISIBLE);
            showErrorMessage("Playerエラーが発生しました " + streaksError);
            changeProgressBarVisibility(false);
        }

        @Override
        public void onLoadFailed(String uri, Throwable throwable) {
            Log.w(TAG, "onLoadFailed uri:" + uri + ", throwable:" + throwable);
        }

        @Override
        public void onLoadSucceed(String uri) {
            Log.d(TAG, "onLoadSucceed uri:" + uri);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            item = (VideoInfo) args.getSerializable("media");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.common_player_fragment, container, false);

        // Fails fast with NullPointerException when no VideoInfo arrived in the arguments.
        Objects.requireNonNull(item);

        // Bound to the thread running onCreateView, so progress messages are handled there.
        uiHandler = new Handler(uiHandlerCallback);

        // The controller does not exist yet, so this call hides the controls until a player
        // callback shows them.
        changeControllerVisibility();

        // プログレスバーを最初に表示する
        changeProgressBarVisibility(true);

        strPlayBackController = new STRPlayBackController.Builder(getContext())
                .build();

        strPlayBackController.addPlayerListener(playerListener);

        PlayerParams playerParams = new PlayerParams();
        playerParams.surfaceView(binding.surfaceView);
        strPlayBackController.createPlayer(playerParams);

        // On the controller's current playback parameters, sets a DASH skip option for HTTP 403
        // errors and enables URL replacement after a failed load.
        PlaybackParams playbackParams = strPlayBackController.getCurrentPlaybackParams();
        DashSkipOption dashSkipOption = new DashSkipOption();
        dashSkipOption.isSkipWhenLastFail = true;
        dashSkipOption.skipErrorCode = new int[]{
                HttpURLConnection.HTTP_FORBIDDEN
        };
        playbackParams.dashSkipOption(dashSkipOption);
        playbackParams.isReplaceUrlIfLoadFailed(true);

        // Without media, the player stays unprepared until setMedia supplies one.
        if (item.media != null) {
            strPlayBackController.setMedia(item.media);
            strPlayBackController.prepare();
        }

        // Built from the controller; the player listener calls its start() on the first
        // STATE_READY, and its reports go to seekBarHelper.
        progressHelper = new ProgressHelper.Builder(strPlayBackController)
                .build();

        seekBarHelper = new SeekBarHelper();
        progressHelper.addListener(seekBarHelper);

        if (!TextUtils.isEmpty(item.title)) {
            binding.name.setText(item.title);
        }
        if (!TextUtils.isEmpty(item.description)) {
            binding.description.setText(item.description);
        }

        binding.pauseButton.setOnClickListener(v -> {
            if (strPlayBackController != null) {
                strPlayBackController.pause();
            }
        });
        binding.playButton.setOnClickListener(v -> {
            if (strPlayBackController != null) {
                strPlayBackController.play();
            }
        });
        binding.skipButton.setOnClickListener(v -> {
            if (strPlayBackController == null) {
                return;
            }
            // Clamped to the duration: at 55,000 ms of 60,000 ms, skip seeks to 60,000 rather than
            // 65,000.
            strPlayBackController.seekTo(Math.min(strPlayBackController.getCurrentMsPosition() + SKIP_MS, strPlayBackController.getMsDuration()));
        });
        binding.backButton.setOnClickListener(v -> {
            if (strPlayBackController == null) {
                return;
            }
            // Clamped at zero: at 4,000 ms, back seeks to 0 rather than -6,000.
            strPlayBackController.seekTo(Math.max(strPlayBackController.getCurrentMsPosition() - SKIP_MS, 0));
        });

        binding.seekBar.setOnSeekBarChangeListener(seekBarHelper);
        return binding.getRoot();
    }

    /**
     * Paired with onStop: playback resumes when the fragment starts and pauses when it stops,
     * while the player itself lives from onCreateView to onDestroyView.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (strPlayBackController != null) {
            strPlayBackController.play();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (strPlayBackController != null) {
            strPlayBackController.pause();
        }
    }

    /**
     * Tears down what onCreateView built. Resetting isMoviePlayed lets the next view's first
     * STATE_READY start its new ProgressHelper.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releasePlayer();
        if (progressHelper != null) {
            progressHelper.removeListener(seekBarHelper);
            progressHelper.shutdown();
            progressHelper = null;
        }
        isMoviePlayed = false;
    }

    /**
     * Must be called after the view exists, since every branch uses binding. A null media shows an
     * error instead; once the player has been released, the media is dropped without updating
     * item.
     */
    public void setMedia(STRMedia media) {
        if (media == null) {
            binding.shutterView.setVisibility(View.VISIBLE);
            showErrorMessage("再生可能なメディアがありません");
            changeProgressBarVisibility(false);
            return;
        }

        if (strPlayBackController == null) {
            return;
        }
        item.media = media;
        strPlayBackController.setMedia(item.media);
        strPlayBackController.prepare();
    }

    private void showShutterViewIfNeed() {
        if (strPlayBackController == null) {
            return;
        }
        // A null or empty track array means nothing is playable, so the shutter and an error
        // message replace the spinner.
        STRTrackGroupArray trackGroupArray = strPlayBackController.getCurrentTrackGroupArray();
        if (trackGroupArray == null || trackGroupArray.length <= 0) {
            binding.shutterView.setVisibility(View.VISIBLE);
            showErrorMessage("再生可能なトラックがありません");
            changeProgressBarVisibility(false);
        }
    }

    private void updateProgressBar() {
        if (strPlayBackController == null) {
            return;
        }
        // Duration is set before position so the seek bar's max is already in place when its
        // progress, which is clamped to max, is set.
        setDuration(strPlayBackController.getMsDuration());
        setCurrentTime(strPlayBackController.getCurrentMsPosition());
    }

    /**
     * @param currentMs 0未満の場合はセットしない
     */
    private void setCurrentTime(long currentMs) {
        if (currentMs < 0) {
            return;
        }
        // The seek bar counts whole seconds: 65,400 ms becomes progress 65, while the label reads
        // 00:01:05.
        binding.seekBar.setProgress((int) currentMs / 1000);
        binding.currentTime.setText(sdf.format(currentMs));
    }

    /**
     * @param durationMs 0未満の場合はセットしない
     */
    private void setDuration(long durationMs) {
        if (durationMs < 0) {
            return;
        }
        // Max uses the same seconds unit as setCurrentTime; onStopTrackingTouch converts the
        // progress back to milliseconds.
        binding.seekBar.setMax((int) durationMs / 1000);
        binding.duration.setText(sdf.format(durationMs));
    }

    private void showErrorMessage(@NonNull String message) {
        binding.messageView.setVisibility(View.VISIBLE);
        binding.messageView.setText(message);
    }

    private void changeControllerVisibility() {
        if (canControllerVisible()) {
            binding.controllerGroup.setVisibility(View.VISIBLE);
        } else {
            binding.controllerGroup.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Controls are offered only while a player exists, the stream is not live and no ad is
     * playing.
     */
    private boolean canControllerVisible() {
        if (strPlayBackController == null) {
            return false;
        }
        if (strPlayBackController.isLive()) {
            return false;
        }
        if (strPlayBackController.isPlayingAd()) {
            return false;
        }
        return true;
    }

    private void hideMessageView() {
        binding.messageView.setVisibility(View.INVISIBLE);
    }

    /**
     * @param isShowBuffering プログレスバーを表示する場合はtrue。非表示の場合はfalse
     */
    private void changeProgressBarVisibility(boolean isShowBuffering) {
        // Showing is skipped when the bar is already shown, while hiding always applies, so a hide
        // after an error or a track failure is never lost.
        if (isShowBuffering && isShowingProgressBar) {
            /*
             * 既に表示されているので何もしない
             */
            return;
        }
        if (isShowBuffering) {
            isShowingProgressBar = true;
            binding.progressBar.setVisibility(View.VISIBLE);
        } else {
            isShowingProgressBar = false;
            binding.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Nulling the field after release is what every null check in this class relies on to stop
     * using a released player.
     */
    private void releasePlayer() {
        if (strPlayBackController != null) {
            strPlayBackController.release();
            strPlayBackController = null;
        }
    }

    /**
     * Bridges the seek bar and ProgressHelper: a finished drag seeks the player, and position
     * reports are forwarded to the UI handler.
     */
    class SeekBarHelper implements SeekBar.OnSeekBarChangeListener, ProgressHelper.ProgressHelperListener {

        boolean isSeeking = false;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isSeeking = false;
            if (strPlayBackController != null) {
                // Progress is in seconds, so a seek lands on a whole second; progress 65 seeks to
                // 65,000 ms.
                strPlayBackController.seekTo(seekBar.getProgress() * 1000);
            }
        }

        @Override
        public void onProgress(long currentMs) {
            if (uiHandler != null) {
                // Boxed to Long and posted to uiHandler, so setCurrentTime runs on the handler's
                // thread rather than the caller's; this is skipped until onCreateView has created
                // the handler.
                uiHandler.obtainMessage(MSG_ON_PROGRESS, currentMs).sendToTarget();
            }
        }
    }


    /**
     * Serializable so newInstance can store it in the arguments bundle. setMedia overwrites media
     * when a new one is loaded.
     */
    public static class VideoInfo implements Serializable {
        public String description;
        public String title;
        public STRMedia media;
    }
}
