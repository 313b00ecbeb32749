/*
 * Shows, rebuilds and removes one media notification while playback runs in the background. Every
 * setter, and every state change from the attached controller, stores a field and calls
 * invalidate. Invalidate folds any run of changes into a single postNotification on the main
 * looper, and that method builds the whole notification again from the current fields. Nothing is
 * posted until changeShowNotification(true). The first post registers the broadcast receiver that
 * maps button taps to the control dispatcher, and cancelNotification unregisters it. A large icon
 * that arrives late comes back through a BitmapCallback keyed to the post that asked for it.
 */
package jp.melrovio.streaksplayer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.DrawableRes;

import com.google.android.exoplayer2.Player;

import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.R;
import jp.melrovio.streaksplayer.player.STRControlDispatcher;
import jp.melrovio.streaksplayer.player.STRPlayBackController;
import jp.melrovio.streaksplayer.player.STRPlayerListener;

/**
 * The media notification of background playback, on the Android notification API. The texts and
 * the large icon come from a {@link NotificationDescriptionAdapter}; its buttons send broadcasts
 * that go to the {@link STRControlDispatcher} with the {@link STRPlayBackController}. Used on the
 * main thread.
 */
public class BackgroundPlayNotificationManager {

    /** Gives the notification its texts, its tap intent and its large icon. */
    public interface NotificationDescriptionAdapter {

        /**
         * Each of these getters is called again on every rebuild, so a changed value appears after
         * the next setter call or player state change.
         */
        String getContentTitle();

        String getSubText();

        String getContentText();

        PendingIntent getContentIntent();

        /**
         * Returns the icon, or null and hands it later to the callback, after which the
         * notification is posted again with it.
         */
        Bitmap getLargeIcon(BitmapCallback callback);
    }

    /** Told when the notification is first posted, each time it is posted, and when it goes. */
    public interface NotificationCallback {

        /**
         * Called only when a notification had been started, so cancelling before any post does not
         * trigger it.
         */
        void onNotificationCancelled(int notificationId);

        /**
         * Fires once per show cycle, just after the first notify and the receiver registration. A
         * cancel followed by a new show fires it again.
         */
        void onNotificationStarted(int notificationId, Notification notification);

        /**
         * ongoing equals the playing flag: play requested while buffering or ready.
         */
        void onNotificationPosted(int notificationId, Notification notification, boolean ongoing);
    }

    /** Takes a large icon that arrives late; one made for an older post is ignored. */
    public final class BitmapCallback {
        /**
         * The value of bitmapKey when this callback was made; it only matches while no newer post
         * has asked for an icon.
         */
        private final int key;

        private BitmapCallback(int key) {
            this.key = key;
        }

        public void onGetBitmap(Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            // The check and the post run on the main looper, where the rest of the state is
            // changed, whichever thread delivers the bitmap. A cancel drops this runnable along
            // with the other pending ones.
            handler.post(() -> {
                // Example: a post made with key 1 is followed by a rebuild that makes key 2, so an
                // icon that arrives for key 1 is dropped. Posting with a non-null bitmap does not
                // advance bitmapKey, so the key stays current.
                if (isShowing && key == bitmapKey) {
                    postNotification(bitmap);
                }
            });
        }
    }

    /**
     * All seven actions go into the receiver's filter at the first post, and each PendingIntent's
     * intent is limited to this app's package.
     */
    private static final String ACTION_PLAY = "jp.melrovio.streaksplayer.service.PLAY";
    private static final String ACTION_PAUSE = "jp.melrovio.streaksplayer.service.PAUSE";
    private static final String ACTION_PREVIOUS = "jp.melrovio.streaksplayer.service.PREVIOUS";
    private static final String ACTION_NEXT = "jp.melrovio.streaksplayer.service.NEXT";
    private static final String ACTION_REWIND = "jp.melrovio.streaksplayer.service.REWIND";
    private static final String ACTION_FAST_FORWARD = "jp.melrovio.streaksplayer.service.FAST_FORWARD";
    private static final String ACTION_STOP = "jp.melrovio.streaksplayer.service.STOP";

    private final Context context;
    private final String channelId;
    private final int notificationId;
    @DrawableRes
    private final int smallIconRes;
    private final NotificationDescriptionAdapter adapter;
    private final NotificationCallback callback;
    private final NotificationManager notificationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private STRControlDispatcher controlDispatcher;
    private STRPlayBackController controller;
    /**
     * Button and chronometer settings; postNotification reads them on the next rebuild.
     */
    private boolean seekable;
    private boolean hasNext;
    private boolean hasPrevious;
    private boolean stoppable;
    private long fastForwardMs;
    private long rewindMs;
    private int color;
    private boolean useChronometer;
    private float speed = 1f;

    /**
     * isShowing is the requested visibility; isStarted is true while the receiver is registered;
     * updatePending is true while a rebuild is queued.
     */
    private boolean isShowing;
    private boolean isStarted;
    private boolean updatePending;
    private int bitmapKey;
    private boolean playWhenReady;
    /**
     * playWhenReady starts false, so the first post shows the play button whatever value this
     * holds.
     */
    private int playbackState = 1;

    /** Keeps the play/pause button and the chronometer in step with the player. */
    private final STRPlayerListener playerListener = new STRPlayerListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            BackgroundPlayNotificationManager.this.playWhenReady = playWhenReady;
            BackgroundPlayNotificationManager.this.playbackState = playbackState;
            invalidate();
        }
    };

    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Taps are ignored until both a dispatcher and a controller are set.
            if ((controlDispatcher == null) || (controller == null)) {
                return;
            }
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                controlDispatcher.dispatchPlay(controller);
            } else if (ACTION_PAUSE.equals(action)) {
                controlDispatcher.dispatchPause(controller);
            } else if (ACTION_PREVIOUS.equals(action)) {
                controlDispatcher.dispatchSkipPrevious();
            } else if (ACTION_NEXT.equals(action)) {
                controlDispatcher.dispatchSkipNext();
            } else if (ACTION_STOP.equals(action)) {
                controlDispatcher.dispatchStop();
            } else if (ACTION_REWIND.equals(action)) {
                // Clamped at zero. Example: position 3000 with rewindMs 10000 gives max(-7000, 0)
                // = 0.
                controlDispatcher.dispatchSeekTo(
                        controller, Math.max(controller.getCurrentMsPosition() - rewindMs, 0));
            } else if (ACTION_FAST_FORWARD.equals(action)) {
                // Example: position 55000 plus fastForwardMs 15000 is 70000, which a duration of
                // 60000 clamps to 60000. A duration of zero or less leaves the position unclamped.
                long position = controller.getCurrentMsPosition() + fastForwardMs;
                long duration = controller.getMsDuration();
                controlDispatcher.dispatchSeekTo(
                        controller, (duration > 0) ? Math.min(position, duration) : position);
            }
        }
    };

    /**
     * Creates the notification channel (API 26 and later) with low importance, so that updates
     * make no sound.
     */
    public BackgroundPlayNotificationManager(Context context, String channelId, String channelName,
                                             String channelDescription, int notificationId,
                                             @DrawableRes int smallIconRes,
                                             NotificationDescriptionAdapter adapter,
                                             NotificationCallback callback) {
        // registerReceiver and unregisterReceiver both use this one context, so they always pair.
        this.context = context.getApplicationContext();
        this.channelId = channelId;
        this.notificationId = notificationId;
        this.smallIconRes = smallIconRes;
        this.adapter = adapter;
        this.callback = callback;
        notificationManager =
                (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Before API 26 no channel is created, and the builder at the rebuild is made without a
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(channelDescription);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /** Posts (true) or cancels (false) the notification; nothing happens if it is already so. */
    public void changeShowNotification(boolean show) {
        // Guards against a second post or cancel, which also keeps the receiver from being
        // registered or unregistered twice.
        if (show == isShowing) {
            return;
        }
        // Set before posting or cancelling, so that invalidate and pending bitmap callbacks see
        // the new visibility.
        isShowing = show;
        if (show) {
            postNotification(null);
        } else {
            cancelNotification();
        }
    }

    public void setSeekable(boolean seekable) {
        this.seekable = seekable;
        invalidate();
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
        invalidate();
    }

    public void setHasPrevious(boolean hasPrevious) {
        this.hasPrevious = hasPrevious;
        invalidate();
    }

    public void setStoppable(boolean stoppable) {
        this.stoppable = stoppable;
        invalidate();
    }

    /** A step of 0 hides the fast-forward button. */
    public void setFastForwardMs(long fastForwardMs) {
        this.fastForwardMs = fastForwardMs;
        invalidate();
    }

    /** A step of 0 hides the rewind button. */
    public void setRewindMs(long rewindMs) {
        this.rewindMs = rewindMs;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setUseChronometer(boolean useChronometer) {
        this.useChronometer = useChronometer;
        invalidate();
    }

    /** The chronometer counts wall-clock time, so it shows only at speed 1. */
    public void setSpeed(float speed) {
        this.speed = speed;
        invalidate();
    }

    /** May be null; the buttons then do nothing. */
    public void setControlDispatcher(STRControlDispatcher controlDispatcher) {
        this.controlDispatcher = controlDispatcher;
    }

    /** May be null. Moves the state listener from the previous controller to this one. */
    public void setPlaybackController(STRPlayBackController controller) {
        // Re-setting the same controller returns here, so the listener is never added to it twice.
        if (this.controller == controller) {
            return;
        }
        if (this.controller != null) {
            this.controller.removePlayerListener(playerListener);
        }
        this.controller = controller;
        // A guess until the listener reports the next state change. If the controller is playing,
        // STATE_READY makes the first post show pause and be ongoing; otherwise it shows play.
        playWhenReady = (controller != null) && controller.isPlaying();
        playbackState = playWhenReady ? Player.STATE_READY : 1;
        if (controller != null) {
            controller.addPlayerListener(playerListener);
        }
        invalidate();
    }

    /** Re-posts a shown notification once after a run of changes. */
    private void invalidate() {
        // Coalesces changes: three setters called in a row queue a single rebuild. Calls made
        // while the notification is hidden do nothing, because showing it builds from the current
        // fields anyway.
        if (!isShowing || updatePending) {
            return;
        }
        updatePending = true;
        handler.post(() -> {
            updatePending = false;
            if (isShowing) {
                postNotification(null);
            }
        });
    }

    private void postNotification(Bitmap largeIcon) {
        if (largeIcon == null) {
            // Each post that has no icon advances the key, which makes every earlier
            // BitmapCallback stale.
            largeIcon = adapter.getLargeIcon(new BitmapCallback(++bitmapKey));
        }
        // Buffering and ready with play requested count as playing.
        boolean playing = playWhenReady
                && ((playbackState == Player.STATE_BUFFERING) || (playbackState == Player.STATE_READY));

        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);

        // Indices of the buttons kept in the compact view. Example with every button enabled:
        // previous 0, rewind 1, play/pause 2, fast forward 3, next 4, stop 5, which gives [2, 4,
        // 5]. With only play and stop it gives [0, 1]. At most three entries are added:
        // play/pause, next and stop.
        List<Integer> compact = new ArrayList<>();
        int index = 0;
        if (hasPrevious) {
            builder.addAction(action(R.drawable.str_ic_previous,
                    R.string.str_notification_previous, ACTION_PREVIOUS));
            index++;
        }
        if (seekable && (rewindMs > 0)) {
            builder.addAction(action(R.drawable.str_ic_rewind,
                    R.string.str_notification_rewind, ACTION_REWIND));
            index++;
        }
        if (playing) {
            builder.addAction(action(R.drawable.str_ic_pause,
                    R.string.str_controller_pause, ACTION_PAUSE));
        } else {
            builder.addAction(action(R.drawable.str_ic_play,
                    R.string.str_controller_play, ACTION_PLAY));
        }
        compact.add(index++);
        if (seekable && (fastForwardMs > 0)) {
            builder.addAction(action(R.drawable.str_ic_forward,
                    R.string.str_notification_fast_forward, ACTION_FAST_FORWARD));
            index++;
        }
        if (hasNext) {
            builder.addAction(action(R.drawable.str_ic_next,
                    R.string.str_notification_next, ACTION_NEXT));
            compact.add(index++);
        }
        if (stoppable) {
            builder.addAction(action(R.drawable.str_ic_stop,
                    R.string.str_notification_stop, ACTION_STOP));
            // No increment here, since stop is always the last action.
            compact.add(index);
        }
        int[] compactIndices = new int[compact.size()];
        for (int i = 0; i < compactIndices.length; i++) {
            compactIndices[i] = compact.get(i);
        }

        builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(compactIndices))
                .setSmallIcon(smallIconRes)
                .setLargeIcon(largeIcon)
                .setContentTitle(adapter.getContentTitle())
                .setContentText(adapter.getContentText())
                .setSubText(adapter.getSubText())
                .setContentIntent(adapter.getContentIntent())
                .setColor(color)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOngoing(playing)
                .setOnlyAlertOnce(true);

        // The chronometer counts wall-clock time, so it shows only while frames advance at normal
        // speed: playing, ready, speed 1 and a controller present.
        if (useChronometer && playing && (playbackState == Player.STATE_READY) && (speed == 1f)
                && (controller != null)) {
            // Places the start time so that the elapsed time equals the playback position.
            // Example: at position 90000 ms, when is now minus 90000 and the chronometer shows
            // 1:30.
            builder.setWhen(System.currentTimeMillis() - controller.getCurrentMsPosition())
                    .setShowWhen(true)
                    .setUsesChronometer(true);
        } else {
            builder.setShowWhen(false).setUsesChronometer(false);
        }

        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);
        // The receiver is registered only at the first post of a show cycle; later rebuilds skip
        // this block.
        if (!isStarted) {
            isStarted = true;
            IntentFilter filter = new IntentFilter();
            for (String action : new String[]{ACTION_PLAY, ACTION_PAUSE, ACTION_PREVIOUS,
                    ACTION_NEXT, ACTION_REWIND, ACTION_FAST_FORWARD, ACTION_STOP}) {
                filter.addAction(action);
            }
            // From API 33 the receiver must declare its export state; it is not exported, because
            // only this app's own broadcasts reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(actionReceiver, filter);
            }
            // Started comes before posted on the first post, so a callback can promote the service
            // to the foreground before the posted event.
            callback.onNotificationStarted(notificationId, notification);
        }
        callback.onNotificationPosted(notificationId, notification, playing);
    }

    private void cancelNotification() {
        // Drops both a queued rebuild and any pending large-icon posts, so nothing re-posts after
        // the cancel.
        handler.removeCallbacksAndMessages(null);
        updatePending = false;
        notificationManager.cancel(notificationId);
        // Unregisters only if the receiver was registered, because unregistering a receiver that
        // is not registered throws.
        if (isStarted) {
            isStarted = false;
            context.unregisterReceiver(actionReceiver);
            callback.onNotificationCancelled(notificationId);
        }
    }

    private Notification.Action action(@DrawableRes int icon, int title, String action) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        // FLAG_IMMUTABLE is added from API 23. All buttons share request code 0, but their intents
        // differ by action, so each one gets its own PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        return new Notification.Action.Builder(icon, context.getString(title), pendingIntent).build();
    }
}
