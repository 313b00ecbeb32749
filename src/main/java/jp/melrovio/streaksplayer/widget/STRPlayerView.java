/*
 * Shows video on a SurfaceView inside an aspect-ratio frame, with a controller bar whose taps go
 * to an STRPlayBackController. setupPlayer binds the controller: it creates the player on this
 * view's surface and subtitle view, then registers a listener whose callbacks refresh the
 * controls. While the player is playing, updateProgress re-posts itself on the main handler, so
 * the position and seek bar update every 500 ms. The dragging flag is shared by the seek bar
 * listener and updateProgress. The settings button opens a dialog under a headless SettingsHost
 * fragment, whose callbacks apply speed, pitch and track choices back to the view's current
 * controller. Until setupPlayer is called, every control returns early.
 */
package jp.melrovio.streaksplayer.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Locale;

import jp.melrovio.streaksplayer.R;
import jp.melrovio.streaksplayer.enums.LifecycleEvent;
import jp.melrovio.streaksplayer.model.STRSwitchableTrackGroup;
import jp.melrovio.streaksplayer.player.PlayerParams;
import jp.melrovio.streaksplayer.player.STRPlayBackController;
import jp.melrovio.streaksplayer.player.STRPlayerListener;
import jp.melrovio.streaksplayer.subtitle.STRSubtitleView;
import jp.melrovio.streaksplayer.widget.controller_view.STRControllerViewEventDispatcher;
import jp.melrovio.streaksplayer.widget.sample_player_setting.STRSamplePlayerSettingCallback;
import jp.melrovio.streaksplayer.widget.sample_player_setting.STRSamplePlayerSettingDialogFragment;

/**
 * The video (a SurfaceView and an STRSubtitleView, kept to the video's aspect ratio) with a
 * controller bar. {@link #setupPlayer} hands the surface and subtitle view to the controller.
 * <p>
 * The parts of the bar, as flags for {@link #setUseParts(int[])} (all shown by default; other
 * flags select nothing):
 * <ul>
 * <li>1 {@link #PART_PLAY_PAUSE}: play / pause</li>
 * <li>16 {@link #PART_REWIND}: back 10 seconds</li>
 * <li>32 {@link #PART_FORWARD}: forward 10 seconds</li>
 * <li>64 {@link #PART_SEEK_BAR}: the seek bar; dragging it seeks</li>
 * <li>256 {@link #PART_TIME}: position and duration</li>
 * <li>512 {@link #PART_SETTINGS}: the settings dialog (tracks, speed, pitch); needs a
 * FragmentActivity</li>
 * <li>1024 {@link #PART_CLOSE}: close, handed to {@link STRControllerViewEventDispatcher#onClickClose()}</li>
 * </ul>
 */
public class STRPlayerView extends FrameLayout {

    /**
     * Each flag is a single bit, so setUseParts can OR any mix of them into one int and test each
     * with a mask.
     */
    public static final int PART_PLAY_PAUSE = 1;
    public static final int PART_REWIND = 16;
    public static final int PART_FORWARD = 32;
    public static final int PART_SEEK_BAR = 64;
    public static final int PART_TIME = 256;
    public static final int PART_SETTINGS = 512;
    public static final int PART_CLOSE = 1024;

    /** Speeds and pitches offered by the settings dialog. */
    static final String[] SPEEDS = {"0.5", "0.75", "1.0", "1.25", "1.5", "2.0"};
    /**
     * Every entry must parse as a float: indexOf parses the entries to find the controller's
     * current value, and SettingsHost parses the chosen entry before applying it.
     */
    static final String[] PITCHES = {"0.5", "0.75", "1.0", "1.25", "1.5", "2.0"};

    /**
     * Step used by the rewind and forward buttons through skip().
     */
    private static final long SKIP_MS = 10_000;
    /**
     * Delay before updateProgress runs again while playing.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final StreaksAspectRatioFrameLayout contentFrame;
    private final SurfaceView surfaceView;
    private final STRSubtitleView subtitleView;
    private final View shutter;
    private final ImageButton playPauseButton;
    private final SeekBar seekBar;
    private final TextView positionView;
    private final TextView durationView;
    /**
     * Bound to the main looper, so progressUpdater always runs on the UI thread, where the views
     * may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can cancel exactly the pending post.
     */
    private final Runnable progressUpdater = this::updateProgress;

    /**
     * Null until setupPlayer; each handler checks it before use.
     */
    private STRPlayBackController controller;
    private STRControllerViewEventDispatcher eventDispatcher;
    /**
     * True from the start to the end of a touch on the seek bar, so updateProgress does not pull
     * the thumb back to the player's position mid-drag.
     */
    private boolean dragging;

    /**
     * Added in setupPlayer and removed from the old controller when setupPlayer is called again.
     */
    private final STRPlayerListener playerListener = new STRPlayerListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            // Uses display width over height, e.g. 1920x1080 with pixel ratio 1.0 gives about
            // 1.778; a height of 0 would divide by zero, so 1 is used instead.
            contentFrame.setAspectRatio(height == 0 ? 1 : width * pixelWidthHeightRatio / height);
        }

        @Override
        public void onRenderedFirstFrame() {
            // The shutter covers the surface until real frames appear; setupPlayer and TERMINATE
            // show it again.
            shutter.setVisibility(GONE);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            updateControls();
        }

        @Override
        public void onSeekProcessed() {
            updateProgress();
        }

        @Override
        public void onReceiveLifecycleEvent(LifecycleEvent event) {
            // On TERMINATE, polling stops and the surface is covered again; any other event only
            // refreshes the controls.
            if (event == LifecycleEvent.TERMINATE) {
                handler.removeCallbacks(progressUpdater);
                shutter.setVisibility(VISIBLE);
            } else {
                updateControls();
            }
        }
    };

    public STRPlayerView(Context context) {
        this(context, null);
    }

    public STRPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public STRPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is added as children of this view, so the findViewById calls below look it
        // up.
        LayoutInflater.from(context).inflate(R.layout.str_player_view, this);
        contentFrame = findViewById(R.id.str_content_frame);
        surfaceView = findViewById(R.id.str_surface_view);
        subtitleView = findViewById(R.id.str_subtitle_view);
        shutter = findViewById(R.id.str_shutter);
        playPauseButton = findViewById(R.id.str_play_pause);
        seekBar = findViewById(R.id.str_seek_bar);
        positionView = findViewById(R.id.str_position);
        durationView = findViewById(R.id.str_duration);

        playPauseButton.setOnClickListener(v -> {
            if (controller == null) {
                return;
            }
            // Chooses the action from the player's current state, then refreshes the icon and
            // starts or stops the progress polling.
            if (controller.isPlaying()) {
                controller.pause();
            } else {
                controller.play();
            }
            updateControls();
        });
        findViewById(R.id.str_rewind).setOnClickListener(v -> skip(-SKIP_MS));
        findViewById(R.id.str_forward).setOnClickListener(v -> skip(SKIP_MS));
        findViewById(R.id.str_settings).setOnClickListener(v -> openSettings());
        // The dispatcher's return value is not used here.
        findViewById(R.id.str_close).setOnClickListener(v -> {
            if (eventDispatcher != null) {
                eventDispatcher.onClickClose();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags update the text live; when updateProgress moves the bar, it sets the
                // text itself.
                if (fromUser) {
                    positionView.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                if (controller != null) {
                    // Seeks once, on release. The progress is in milliseconds because
                    // updateProgress sets the bar's max to the duration.
                    controller.seekTo(bar.getProgress());
                }
            }
        });
        // With no controller yet, this shows the play icon and 0:00.
        updateControls();
    }

    /**
     * Shows only the parts whose flags are given (see the class comment).
     */
    public void setUseParts(int[] parts) {
        // ORs the given flags, so duplicates do nothing and an empty array hides every part; e.g.
        // {1, 64} shows only play/pause and the seek bar.
        int flags = 0;
        for (int part : parts) {
            flags |= part;
        }
        showPart(R.id.str_play_pause, flags, PART_PLAY_PAUSE);
        showPart(R.id.str_rewind, flags, PART_REWIND);
        showPart(R.id.str_forward, flags, PART_FORWARD);
        showPart(R.id.str_seek_bar, flags, PART_SEEK_BAR);
        // PART_TIME controls both the position and the duration text.
        showPart(R.id.str_position, flags, PART_TIME);
        showPart(R.id.str_duration, flags, PART_TIME);
        showPart(R.id.str_settings, flags, PART_SETTINGS);
        showPart(R.id.str_close, flags, PART_CLOSE);
    }

    public void setEventDispatcher(STRControllerViewEventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    /**
     * Creates the controller's player on this view's surface and subtitle view, and follows it.
     * Neither prepares nor plays.
     */
    public void setupPlayer(STRPlayBackController controller, PlayerParams params) {
        // Detach from the previous controller so its player's events no longer update this view.
        if (this.controller != null) {
            this.controller.removePlayerListener(playerListener);
        }
        this.controller = controller;
        // The player is created with params that now carry this view's surface and subtitle view.
        controller.createPlayer(params.surfaceView(surfaceView).subtitleView(subtitleView));
        controller.addPlayerListener(playerListener);
        // The new player has rendered nothing yet, so the surface stays covered until
        // onRenderedFirstFrame.
        shutter.setVisibility(VISIBLE);
        updateControls();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the polling loop so nothing is posted after detach; it resumes only when
        // updateProgress is next called.
        handler.removeCallbacks(progressUpdater);
    }

    private void showPart(int id, int flags, int part) {
        findViewById(id).setVisibility((flags & part) != 0 ? VISIBLE : GONE);
    }

    private void updateControls() {
        // With no controller, the view counts as not playing.
        boolean playing = controller != null && controller.isPlaying();
        playPauseButton.setImageResource(playing ? R.drawable.str_ic_pause : R.drawable.str_ic_play);
        playPauseButton.setContentDescription(getResources().getString(
                playing ? R.string.str_controller_pause : R.string.str_controller_play));
        updateProgress();
    }

    /** Shows the position and duration; repeats while playing. */
    private void updateProgress() {
        // Cancels any pending run first, so calls from listeners and from the runnable never leave
        // two posts queued.
        handler.removeCallbacks(progressUpdater);
        // A negative duration or position from the controller is shown as 0.
        long duration = controller == null ? 0 : Math.max(0, controller.getMsDuration());
        long position = controller == null ? 0 : Math.max(0, controller.getCurrentMsPosition());
        durationView.setText(formatTime(duration));
        seekBar.setMax((int) duration);
        if (!dragging) {
            seekBar.setProgress((int) position);
            positionView.setText(formatTime(position));
        }
        // Re-posts only while playing; a pause fires onPlayerStateChanged, and that run cancels
        // the post and does not schedule another.
        if (controller != null && controller.isPlaying()) {
            handler.postDelayed(progressUpdater, PROGRESS_INTERVAL_MS);
        }
    }

    private void skip(long deltaMs) {
        if (controller == null) {
            return;
        }
        // Clamped to 0 at the start and to the duration when it is known, e.g. 5,000 - 10,000
        // gives 0, and 95,000 + 10,000 with a duration of 100,000 gives 100,000.
        long position = Math.max(0, controller.getCurrentMsPosition() + deltaMs);
        long duration = controller.getMsDuration();
        controller.seekTo(duration > 0 ? Math.min(position, duration) : position);
    }

    private static String formatTime(long ms) {
        // E.g. 3,725,000 ms is 3725 s, shown as "1:02:05"; 65,000 ms is shown as "1:05". Locale.US
        // keeps the digits ASCII.
        long seconds = ms / 1000;
        return seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Opens the settings dialog from a headless fragment, which receives its results.
     */
    private void openSettings() {
        // Settings need both a player and a FragmentActivity reachable through the context chain.
        FragmentActivity activity = findActivity(getContext());
        if (controller == null || activity == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // An existing host is reused by tag, so repeated taps do not add more host fragments.
        SettingsHost host = (SettingsHost) fragmentManager.findFragmentByTag(SettingsHost.TAG);
        if (host == null) {
            host = new SettingsHost();
            // commitNow adds the host at once, so its child fragment manager can be used below.
            fragmentManager.beginTransaction().add(host, SettingsHost.TAG).commitNow();
        }
        // Set on every open, because a reused host's field may be unset or point at another view.
        host.playerView = this;
        STRSamplePlayerSettingDialogFragment.Builder builder = new STRSamplePlayerSettingDialogFragment.Builder()
                .speed(SPEEDS, indexOf(SPEEDS, controller.getSpeed()))
                .pitch(PITCHES, indexOf(PITCHES, controller.getPitch()));
        STRSwitchableTrackGroup[] trackGroups = controller.getSelectedTrackGroups();
        // The track page is offered only when the controller reports at least one group.
        if (trackGroups != null && trackGroups.length > 0) {
            builder.trackGroup(trackGroups);
        }
        // The dialog is a child of the host, so its results reach the host through the
        // parent-fragment callback lookup.
        builder.build().show(host.getChildFragmentManager(), STRSamplePlayerSettingDialogFragment.TAG);
    }

    private static int indexOf(String[] values, float value) {
        for (int i = 0; i < values.length; i++) {
            // Compares with a tolerance instead of ==, e.g. a controller speed of 1.25f matches
            // "1.25".
            if (Math.abs(Float.parseFloat(values[i]) - value) < 0.001f) {
                return i;
            }
        }
        return -1;
    }

    private static FragmentActivity findActivity(Context context) {
        // Walks down base contexts until a FragmentActivity is found, or until the context is no
        // longer a ContextWrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * The settings dialog's parent: it applies the dialog's results to the view's controller.
     */
    public static class SettingsHost extends Fragment implements STRSamplePlayerSettingCallback {
        static final String TAG = "STRPlayerViewSettingsHost";

        /**
         * Not saved with the fragment; if the host is recreated, this stays null until the next
         * openSettings, and callbacks do nothing until then.
         */
        STRPlayerView playerView;

        /**
         * Read on each call, so results go to whichever controller setupPlayer bound most
         * recently.
         */
        private STRPlayBackController controller() {
            return playerView == null ? null : playerView.controller;
        }

        @Override
        public void onFinishTrackSettings(STRSwitchableTrackGroup[] trackGroupArray) {
            if (controller() != null) {
                controller().selectTrackGroups(trackGroupArray);
            }
        }

        @Override
        public void onFinishSpeedSettings(int speedSelectIndex) {
            // A negative index means no value was chosen.
            if (controller() != null && speedSelectIndex >= 0) {
                controller().setSpeed(Float.parseFloat(SPEEDS[speedSelectIndex]));
            }
        }

        @Override
        public void onFinishPitchSettings(int pitchSelectIndex) {
            if (controller() != null && pitchSelectIndex >= 0) {
                controller().setPitch(Float.parseFloat(PITCHES[pitchSelectIndex]));
            }
        }
    }
}
