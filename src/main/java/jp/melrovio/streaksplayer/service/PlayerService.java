/*
 * Runs one playback controller inside a lifecycle service and moves it between foreground and
 * background modes as the whole app process becomes visible or hidden. Settings and the
 * notification tap intent arrive as Intent extras read by handleIntent from both onBind and
 * onStartCommand. setup then builds the controller and progress helper, hooks up the listeners,
 * creates the media notification manager and pushes the stored settings to the player. A process
 * lifecycle observer registered in onCreate flips isFG, shows or hides the notification and
 * applies background or foreground mode. The notification callbacks call startForeground and
 * stopForeground, and releasePlayer clears everything so setup can build again.
 */
package jp.melrovio.streaksplayer.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.IntDef;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.StreaksExoPlaybackException;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

import jp.melrovio.streaksplayer.monitor.MonitorLoader;
import jp.melrovio.streaksplayer.player.STRControlDispatcher;
import jp.melrovio.streaksplayer.player.STRPlayBackController;
import jp.melrovio.streaksplayer.player.STRPlayerListener;
import jp.melrovio.streaksplayer.subtitle.ProgressHelper;
import jp.melrovio.streaksplayer.util.DownloadImageTask;

public class PlayerService extends LifecycleService {
    public static final String TAG = PlayerService.class.getSimpleName();

    /**
     * Values returned by getPlayStatus: NOT_PLAYING when there is no controller or the last state
     * is neither buffering nor ready, otherwise FG_PLAYING or BG_PLAYING depending on isFG.
     */
    public static final int NOT_PLAYING = -1;
    public static final int FG_PLAYING = 1;
    public static final int BG_PLAYING = 2;

    @IntDef({NOT_PLAYING, FG_PLAYING, BG_PLAYING})
    @interface PLAY_STATUS {
    }

    /**
     * Default dispatcher, used when setup receives null and again after releasePlayer. Pause, play
     * and seek go straight to the controller and report true (handled); skip next, skip previous
     * and stop report false.
     */
    private static class ControlDispatcher implements STRControlDispatcher {

        @Override
        public boolean dispatchPause(STRPlayBackController controller) {
            controller.pause();
            return true;
        }

        @Override
        public boolean dispatchPlay(STRPlayBackController controller) {
            controller.play();
            return true;
        }

        @Override
        public boolean dispatchSeekTo(STRPlayBackController controller, long positionMs) {
            controller.seekTo(positionMs);
            return true;
        }

        @Override
        public boolean dispatchSkipNext() {
            return false;
        }

        @Override
        public boolean dispatchSkipPrevious() {
            return false;
        }

        @Override
        public boolean dispatchStop() {
            return false;
        }
    }

    /**
     * サービスとのバインド用
     */
    public class PlayerServiceBinder extends Binder {

        /**
         * Points at the enclosing service so a client in the same process can call its public
         * methods directly after binding.
         */
        private PlayerService service;

        PlayerServiceBinder() {
            service = PlayerService.this;
        }

        public PlayerService getService() {
            return service;
        }
    }

    /**
     * True while the process lifecycle is at least STARTED. It starts false, so the service counts
     * as background until the first ON_START arrives.
     */
    private boolean isFG = false;
    /**
     * Kept here so that setup can attach listeners registered before the controller exists.
     * Copy-on-write lets setup iterate while other calls add or remove entries.
     */
    private CopyOnWriteArrayList<STRPlayerListener> playerListeners = new CopyOnWriteArrayList<>();
    /**
     * Fanned out by progressHelperListener on each progress tick.
     */
    private CopyOnWriteArrayList<ProgressHelper.ProgressHelperListener> progressHelperListeners = new CopyOnWriteArrayList<>();


    /**
     * Extra keys shared by newInstance, which writes them, and handleIntent, which reads them.
     */
    private static final String ARG_NOTIFICATION_INTENT = "notification_intent";
    private static final String ARG_SETTINGS = "notification_settings";

    private PlayerServiceSettings serviceSettings;
    private STRControlDispatcher controlDispatcher;
    /**
     * Last playbackState reported to playerListener, compared against Player.STATE_* values. It
     * stays 0 until the first callback, and 0 counts as not playing.
     */
    private int playerStatus;
    private STRPlayBackController playbackController;
    private BackgroundPlayNotificationManager notificationManager;
    private PendingIntent notificationIntent;
    /**
     * Set by a finished download and returned on later requests; cleared in releasePlayer.
     */
    private Bitmap notificationLargeIcon;

    private ProgressHelper progressHelper;


    /**
     * 通知マネージャーを作成。
     * 既に通知マネージャーが作成されていれば、設定を渡しなおす。
     * 設定が提供されていない場合は、通知は何もしない。
     */
    private void createNotificationManager() {
        // With no settings, any existing notification is hidden and the manager is dropped, so the
        // notification does nothing until settings arrive.
        if (serviceSettings == null) {
            if (notificationManager != null) {
                notificationManager.changeShowNotification(false);
            }
            notificationManager = null;
            return;
        }

        // An existing manager is reused and only reconfigured below, so calling this again after a
        // settings change keeps the same notification.
        if (notificationManager == null) {
            notificationManager = new BackgroundPlayNotificationManager(
                    getApplicationContext(),
                    serviceSettings.getChannelId(),
                    serviceSettings.getChannelName(),
                    serviceSettings.getChannelDescription(),
                    serviceSettings.getNotificationId(),
                    serviceSettings.getSmallIconRes(),
                    descriptionAdapter,
                    notificationCallback
            );
        }

        // Applied on every call so that changed settings reach an existing manager; fast forward
        // and rewind both use the same increment.
        notificationManager.setSeekable(serviceSettings.isSeekable());
        notificationManager.setHasNext(serviceSettings.hasNext());
        notificationManager.setHasPrevious(serviceSettings.hasPrevious());
        notificationManager.setStoppable(serviceSettings.isStoppable());
        notificationManager.setSeekable(serviceSettings.isSeekable());
        notificationManager.setFastForwardMs(serviceSettings.getIncrementMs());
        notificationManager.setRewindMs(serviceSettings.getIncrementMs());
        notificationManager.setColor(serviceSettings.getColor());
        notificationManager.setUseChronometer(serviceSettings.isUseChronometer());

        // setup assigns controlDispatcher before calling this method, so the manager receives the
        // caller's dispatcher or the default one.
        notificationManager.setControlDispatcher(controlDispatcher);

        // 初期設定が終わったら
        // フォアグランドで再生時はバックグラウンド再生設定であっても通知をしない
        // バックグラウンドで再生設定の場合だけ通知
        if (serviceSettings.isEnableBackgroundPlaying()) {
            // This is the process lifecycle, not an activity's. For example, if settings arrive
            // while every activity is stopped, the state is below STARTED, so isFG becomes false
            // and the notification is shown.
            Lifecycle lifecycle = ProcessLifecycleOwner.get().getLifecycle();
            Lifecycle.State state = lifecycle.getCurrentState();
            if (!state.isAtLeast(Lifecycle.State.STARTED)) {
                // バックグラウンド
                isFG = false;
                notificationManager.changeShowNotification(true);
            } else {
                // フォアグランド
                isFG = true;
                notificationManager.changeShowNotification(false);
            }
        } else {
            notificationManager.changeShowNotification(false);
        }

        // The controller is handed over last, after every display option is set.
        notificationManager.setPlaybackController(playbackController);

    }

    /**
     * 通知用イベント
     */
    private LifecycleObserver mAppLifecycleObserver = new LifecycleObserver() {

        // isFG is updated before the settings check, so getPlayStatus follows visibility even
        // without settings.
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        private void onStart(LifecycleOwner owner) {
            isFG = true;

            // 未設定時はなにもしない
            if (serviceSettings == null) {
                return;
            }

            if (serviceSettings.isEnableBackgroundPlaying()) {
                // フォアグランドで再生時はバックグラウンド再生設定であっても通知をしない
                if (notificationManager != null) {
                    notificationManager.changeShowNotification(false);
                }
                // Undoes setBackgroundMode, which only runs when background playing is enabled.
                setForegroundMode();
            }
        }

        // Fires after the last activity of the process stops. With background playing enabled the
        // notification is shown and the player is reduced; otherwise playback is paused.
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        private void onStop(LifecycleOwner owner) {
            isFG = false;

            // 未設定時はなにもしない
            if (serviceSettings == null) {
                return;
            }

            if (serviceSettings.isEnableBackgroundPlaying()) {
                if (notificationManager != null) {
                    notificationManager.changeShowNotification(true);
                }
                setBackgroundMode();
            } else {
                if (playbackController != null) {
                    playbackController.pause();
                }

            }
        }

    };

    /**
     * 通知のテキスト表示を行うレスポンス
     * ここを書き換えて通知内容カスタマイズする
     */
    private BackgroundPlayNotificationManager.NotificationDescriptionAdapter descriptionAdapter =
            new BackgroundPlayNotificationManager.NotificationDescriptionAdapter() {
                @Override
                public String getContentTitle() {
                    // The title falls back to an empty string, while the subtext and content text
                    // fall back to null.
                    if (serviceSettings != null) {
                        return serviceSettings.getContentTitle();
                    }
                    return "";
                }

                @Override
                public String getSubText() {
                    if (serviceSettings != null) {
                        return serviceSettings.getSubText();
                    }
                    return null;
                }

                @Override
                public String getContentText() {
                    if (serviceSettings != null) {
                        return serviceSettings.getContentText();
                    }
                    return null;
                }

                @Override
                public PendingIntent getContentIntent() {
                    return notificationIntent;
                }

                @Override
                public Bitmap getLargeIcon(final BackgroundPlayNotificationManager.BitmapCallback callback) {
                    // A cached icon is returned at once.
                    if (notificationLargeIcon != null) {
                        return notificationLargeIcon;
                    }

                    if ((serviceSettings != null)
                            && (serviceSettings.getLargeIconUriStr() != null)) {
                        // Kept here: the settings may be gone by the time the download ends.
                        final String largeIconUriStr = serviceSettings.getLargeIconUriStr();
                        // With no cached icon, each call starts a download on a new single-thread
                        // executor and returns null right away; a finished download is delivered
                        // later through the callback.
                        DownloadImageTask task =
                                new DownloadImageTask(Executors.newSingleThreadExecutor());

                        task.execute(
                                largeIconUriStr,
                                new DownloadImageTask.Callback() {
                                    @Override
                                    public void onComplete(Bitmap bitmap) {
                                        // A null bitmap is ignored and nothing is cached, so the
                                        // next request tries the download again.
                                        if (bitmap != null) {
                                            String log = "Notification用アイコン取得成功 "
                                                    + largeIconUriStr;
                                            notificationLargeIcon = bitmap;
                                            callback.onGetBitmap(bitmap);
                                        }
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        // 取得失敗時はなにもしない
                                    }
                                }
                        );
                    }
                    return null;
                }
            };

    private BackgroundPlayNotificationManager.NotificationCallback notificationCallback =
            new BackgroundPlayNotificationManager.NotificationCallback() {
                @Override
                public void onNotificationCancelled(int notificationId) {
                    // Passing true also removes the notification when the service leaves the
                    // foreground state.
                    stopForeground(true);
                }

                @Override
                public void onNotificationStarted(int notificationId, Notification notification) {
                    // Promotes the service to the foreground with the manager's notification so
                    // playback can go on while no activity is visible.
                    startForeground(notificationId, notification);
                }

                @Override
                public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                    // なにもしない
                }
            };


    /**
     * プレイヤーの状態監視用
     */
    private STRPlayerListener playerListener = new STRPlayerListener() {

        @Override
        public void onPlayerError(StreaksExoPlaybackException exception) {
            // なにもしない
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            // The state is stored for getPlayStatus. The progress helper is started every time the
            // state becomes STATE_READY.
            playerStatus = playbackState;

            // 3: 再生準備完了
            if ((playerStatus == Player.STATE_READY)
                    && (progressHelper != null)) {
                progressHelper.start();
            }
        }

        @Override
        public void onLoadSucceed(String assetKey) {
            String log = "onLoadSucceed uri:" + assetKey;
        }

        @Override
        public void onLoadFailed(String assetKey, Throwable error) {
            String log = "onLoadFailed uri:" + assetKey;
        }
    };


    /**
     * Relays each progress value from the single progress helper to every registered listener in
     * order, skipping null entries.
     */
    private ProgressHelper.ProgressHelperListener progressHelperListener = progress -> {
        for (ProgressHelper.ProgressHelperListener listener : progressHelperListeners) {
            if (listener == null) {
                continue;
            }

            listener.onProgress(progress);
        }
    };


    /**
     * サービスが起動中かどうか
     *
     * @return true: 起動中 false:未起動
     */
    public static boolean isServiceRunning(Activity activity) {
        // Looks for this class's fully qualified name among the services returned by
        // ActivityManager.getRunningServices. A null activity or manager gives false.
        boolean isRunning = false;
        String serviceClassName = PlayerService.class.getName();

        if (activity == null) {
            return false;
        }

        ActivityManager activityManager =
                (ActivityManager) activity.getSystemService(ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }

        List<ActivityManager.RunningServiceInfo> serviceInfoList =
                activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo serviceInfo : serviceInfoList) {
            if (serviceInfo == null) {
                continue;
            }

            ComponentName componentName = serviceInfo.service;
            if (componentName == null) {
                continue;
            }

            if (serviceClassName.equals(componentName.getClassName())) {
                isRunning = true;
                break;
            }
        }

        return isRunning;
    }

    /**
     * サービス起動用のIntentを作成する
     *
     * @param context    The app's context.
     * @param settings   サービス設定
     * @param resumeData 通知タップ時のIntent
     * @return the newly created intent. contextがnullの場合はnull
     */
    public static Intent newInstance(
            Context context, @Nonnull PlayerServiceSettings settings, PendingIntent resumeData) {
        // settings is checked first, so null settings throws even when context is null.
        Objects.requireNonNull(settings);
        if (context == null) {
            return null;
        }

        Intent intent = new Intent(context, PlayerService.class);
        intent.putExtra(ARG_SETTINGS, settings);

        // The extra is added only when given. handleIntent then leaves any previously stored
        // notification intent in place.
        if (resumeData != null) {
            intent.putExtra(ARG_NOTIFICATION_INTENT, resumeData);
        }

        return intent;

    }

    /**
     * ミュートと黒い画面にする
     */
    private void setBackgroundMode() {

        if (playbackController == null) {
            return;
        }

        // Without settings the media counts as non-separated with bitrate -1, which leaves the
        // bitrate cap untouched.
        boolean isSeparatedMedia = false;
        int bitrate = -1;
        if (serviceSettings != null) {
            isSeparatedMedia = serviceSettings.isSeparatedMedia();
            bitrate = serviceSettings.getBgBitrateIfNotSeparatedMedia();
        }

        String log = "[BG_PLAY] setBackgroundMode ";
        log += (isSeparatedMedia) ? "分離メディア" : "非分離メディア" + " bitrate:" + bitrate;

        // Per the branch note, separated media plays audio only. The controller is allowed to
        // select no track, and the bitrate cap is set to 1.
        if (isSeparatedMedia) {
            // 分離メディア時は音声のみ
            playbackController.setAllowNoTrack(true);
            playbackController.setMaxBitrate(1);

        } else {
            // 非分離メディア時
            playbackController.setAllowNoTrack(false);

            if (bitrate != -1) {
                playbackController.setMaxBitrate(bitrate);
            }
        }

        // The surface is cleared in both branches; setForegroundMode restores it with
        // setSurfaceView.
        playbackController.surfaceViewClear();
    }


    /**
     * Stores the bitrate in the settings so that setForegroundMode and updateSettings reapply it
     * later. An unchanged value returns early. A value of 0 or below is stored but not sent to the
     * controller.
     */
    private void setBitrate(int bitrate) {

        if ((serviceSettings == null)
                || (playbackController == null)) {
            return;
        }

        if (serviceSettings.getBitrate() == bitrate) {
            return;
        }

        serviceSettings.setBitrate(bitrate);


        if (bitrate > 0) {
            playbackController.setMaxBitrate(bitrate);
        }
    }

    /**
     * ミュートと黒い画面を解除する
     */
    private void setForegroundMode() {
        if (playbackController == null) {
            return;
        }

        // Stays -1 when there are no settings, so the cap set by background mode is left in place.
        int bitrate = -1;
        if (serviceSettings != null) {
            bitrate = serviceSettings.getBitrate();
        }

        String log = "[BG_PLAY] setForegroundMode bitrate:" + bitrate;

        // Reverses setBackgroundMode: video track selection is required again, the surface is
        // reattached and the stored bitrate cap is reapplied.
        playbackController.setAllowNoTrack(false);
        playbackController.setSurfaceView();

        if (bitrate != -1) {
            playbackController.setMaxBitrate(bitrate);
        }

    }


    /**
     * Stores and applies a new size limit. Sizes of 0 or below are rejected, and a size equal to
     * the stored one returns early; for example, 1280x720 with [1280, 720] already stored does
     * nothing.
     */
    private void setMaxVideoSize(int width, int height) {
        if ((serviceSettings == null)
                || (playbackController == null)) {
            return;
        }

        int[] maxVideoSize = serviceSettings.getMaxVideoSize();

        if ((width <= 0)
                || (height <= 0)
                || ((maxVideoSize != null)
                && (maxVideoSize.length == 2)
                && (maxVideoSize[0] == width)
                && (maxVideoSize[1] == height))) {
            return;
        }

        serviceSettings.setMaxVideoSize(new int[]{width, height});

        playbackController.setMaxVideoSize(width, height);
    }


    /**
     * Pushes the stored bitrate, speed and, if it holds exactly two values, the maximum video size
     * to the controller. It needs both settings and a controller, so it runs from setup and
     * updateServiceSettings.
     */
    private void updateSettings() {

        if ((serviceSettings == null)
                || (playbackController == null)) {
            return;
        }

        int bitrate = serviceSettings.getBitrate();
        String bitrateLog = "[BG_PLAY] updateSettings bitrate:" + bitrate;
        playbackController.setMaxBitrate(serviceSettings.getBitrate());

        float speed = serviceSettings.getSpeed();
        String speedLog = "[BG_PLAY]                speed:" + speed;
        playbackController.setSpeed(speed);

        int[] maxVideoSize = serviceSettings.getMaxVideoSize();
        if ((maxVideoSize != null)
                && (maxVideoSize.length == 2)) {
            String log = "[BG_PLAY]                maxVideoSize:"
                    + "[" + maxVideoSize[0] + ":" + maxVideoSize[1] + "]";
            playbackController.setMaxVideoSize(maxVideoSize[0], maxVideoSize[1]);
        }


    }


    /**
     * The settings field is replaced on every intent, and becomes null if the extra is missing.
     * This method does not touch the notification manager; setup or updateServiceSettings applies
     * the change.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // 設定取得
        serviceSettings = (PlayerServiceSettings) intent.getSerializableExtra(ARG_SETTINGS);

        // アクティビティ復元用のIntent取得
        if (intent.hasExtra(ARG_NOTIFICATION_INTENT)) {
            notificationIntent = intent.getParcelableExtra(ARG_NOTIFICATION_INTENT);
        }
    }

    ///////////////////////// Public //////////////////////////////////


    /**
     * プレイヤー用のリスナーを追加
     *
     * @param listener リスナー
     */
    public void addPlayerListener(STRPlayerListener listener) {
        if (listener == null) {
            return;
        }
        // addIfAbsent stops double registration. A listener added before setup is attached there;
        // one added later is attached to the live controller immediately.
        playerListeners.addIfAbsent(listener);

        if (playbackController != null) {
            playbackController.addPlayerListener(listener);
        }
    }

    public void addProgressListener(ProgressHelper.ProgressHelperListener listener) {
        if (listener == null) {
            return;
        }

        // Unlike player listeners, duplicates are kept, so a listener added twice is notified
        // twice per progress tick.
        progressHelperListeners.add(listener);
    }

    public
    @PLAY_STATUS
    int getPlayStatus() {
        // playWhenReady is not stored, so a paused player in STATE_READY still counts as playing.
        // For example, buffering while isFG is false gives BG_PLAYING.
        if (playbackController == null) {
            return NOT_PLAYING;
        }

        // 2: バッファリング中 3: 再生準備完了
        if ((playerStatus != Player.STATE_BUFFERING)
                && (playerStatus != Player.STATE_READY)) {
            return NOT_PLAYING;
        }

        return isFG ? FG_PLAYING : BG_PLAYING;
    }

    public boolean isBackGround() {
        return !isFG;
    }


    //////////////////////////// Service  //////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        // super.onBind lets LifecycleService dispatch its lifecycle event. Every bind rereads the
        // intent and returns a new binder.
        super.onBind(intent);
        handleIntent(intent);

        return new PlayerService.PlayerServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 画面の状態の監視設定
        Lifecycle lifecycle = ProcessLifecycleOwner.get().getLifecycle();
        // Adding an observer while the app is already visible replays ON_START right away, so isFG
        // starts out correct.
        lifecycle.addObserver(mAppLifecycleObserver);
    }

    @Override
    public void onDestroy() {

        // 画面の状態の監視解除
        Lifecycle lifecycle = ProcessLifecycleOwner.get().getLifecycle();
        // The observer is removed before teardown so that a late lifecycle event cannot act on the
        // released player.
        lifecycle.removeObserver(mAppLifecycleObserver);


        releasePlayer();
        // Cleared after releasePlayer so that the notification callbacks and the mode changes see
        // no settings.
        serviceSettings = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    ///////////////////////// Public //////////////////////////////////

    /**
     * Service終了時の処理
     */
    public void releasePlayer() {
        // Hides the notification before dropping the manager; setup creates a new manager later.
        if (notificationManager != null) {
            notificationManager.changeShowNotification(false);
            notificationManager = null;
        }

        if (playbackController != null) {
            playbackController.release();
            playbackController = null;
        }

        // The old helper is only detached from the fan-out; setup builds a new one next time.
        if (progressHelper != null) {
            progressHelper.removeListener(progressHelperListener);
        }

        // Resets the dispatcher so the caller's dispatcher is not kept after release.
        controlDispatcher = new ControlDispatcher();
        notificationLargeIcon = null;

    }

    /**
     * プレイヤー用リスナーを削除する
     *
     * @param listener リスナー
     */
    public void removePlayerListener(STRPlayerListener listener) {
        if (listener == null) {
            return;
        }

        // Removed from both the pending list and the live controller, so a later setup does not
        // reattach it.
        playerListeners.remove(listener);

        if (playbackController != null) {
            playbackController.removePlayerListener(listener);
        }
    }

    public void removeProgressListener(ProgressHelper.ProgressHelperListener listener) {
        if (listener == null) {
            return;
        }

        progressHelperListeners.remove(listener);
    }

    public STRPlayBackController setup(STRControlDispatcher controlDispatcher,
                                       MonitorLoader.MonitorInfoAdapter monitorInfoAdapter) {

        // Idempotent while a controller exists: later arguments, including a new dispatcher or
        // monitor adapter, are ignored until releasePlayer clears the controller.
        if (playbackController != null) {
            return playbackController;
        }

        // Monitoring is enabled only when an adapter is given.
        playbackController = new STRPlayBackController.Builder(getApplicationContext())
                .setUseMonitor((monitorInfoAdapter != null), monitorInfoAdapter)
                .build();

        progressHelper = new ProgressHelper.Builder(playbackController)
                .build();
        progressHelper.addListener(progressHelperListener);


        // The service's own listener goes first so that playerStatus is tracked, then every
        // listener registered before setup.
        playbackController.addPlayerListener(playerListener);

        for (STRPlayerListener listener : playerListeners) {
            playbackController.addPlayerListener(listener);
        }


        this.controlDispatcher =
                (controlDispatcher == null) ? new ControlDispatcher() : controlDispatcher;

        // The order matters: the dispatcher must be set before createNotificationManager hands it
        // to the manager, and updateSettings needs the controller built above.
        createNotificationManager();
        updateSettings();

        return playbackController;
    }

    public void updateBitrate(int bitrate) {
        String log = "[BG_PLAY] updateBitrate bitrate:" + bitrate;
        setBitrate(bitrate);
    }

    public void updateMaxVideoSize(int width, int height) {
        String log = "[BG_PLAY] updateMaxVideoSize"
                + " size:" + "[" + width + ":" + height + "]";

        setMaxVideoSize(width, height);
    }

    public void updateNextButton(boolean isEnable) {
        // Requires settings to be present. Storing the flag keeps it when
        // createNotificationManager reapplies the settings.
        serviceSettings.setHasNext(isEnable);

        if (notificationManager != null) {
            notificationManager.setHasNext(isEnable);
        }
    }

    public void updatePreviousButton(boolean isEnable) {
        serviceSettings.setHasPrevious(isEnable);

        if (notificationManager != null) {
            notificationManager.setHasPrevious(isEnable);
        }
    }


    public void updateServiceSettings(PlayerServiceSettings settings) {
        // Passing null hides and drops the notification manager and skips updateSettings.
        serviceSettings = settings;
        createNotificationManager();
        updateSettings();
    }

    public void updateSpeed(float speed) {
        // Requires settings to be present. The speed is stored for a later updateSettings, then
        // sent to the notification and to the player if they exist.
        serviceSettings.setSpeed(speed);

        if (notificationManager != null) {
            notificationManager.setSpeed(speed);
        }

        if (playbackController != null) {
            playbackController.setSpeed(speed);
        }
    }
}
