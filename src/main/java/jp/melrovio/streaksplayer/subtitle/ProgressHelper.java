/*
 * Polls a playback controller for its position and reports that position to listeners. start()
 * posts a self-rescheduling Runnable on the player looper that reads the position while playing.
 * Delivery to listeners, and every add or remove of a listener, is posted to a private
 * HandlerThread, so this class changes the listener list only on that thread. After shutdown()
 * quits that thread, listener changes and callbacks are dropped and the polling loop stops
 * rescheduling. The nested Builder supplies the looper and the default intervals.
 */
package jp.melrovio.streaksplayer.subtitle;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.exoplayer2.util.c0;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.melrovio.streaksplayer.player.STRPlayBackController;

public class ProgressHelper {

    /**
     * Poll periods in milliseconds: 1000 while not playing and 10 while playing.
     */
    private static final int LOOP_INTERVAL_DEFAULT = 1000;
    private static final int LOOP_INTERVAL_PLAYING_DEFAULT = 10;

    private STRPlayBackController mPlayBackController;
    private final Handler mHandler;
    private final Handler mPlayerHandler;
    private final HandlerThread mHandlerThread;
    /**
     * Iterated by index in callOnProgress, and null entries are purged after each delivery.
     */
    final CopyOnWriteArrayList<ProgressHelperListener> mListeners = new CopyOnWriteArrayList<>();

    public static final String TAG = "ProgressHelper";

    private int loopInterval;
    private int loopIntervalPlaying;

    public interface ProgressHelperListener {
        void onProgress(long positionMs);
    }

    ProgressHelper(STRPlayBackController playBackController,
                   Looper              playerLooper,
                   int                 intervalDefault,
                   int                 intervalPlaying) {
        mPlayBackController = playBackController;
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mPlayerHandler = new Handler(playerLooper);
        loopInterval = intervalDefault;
        loopIntervalPlaying = intervalPlaying;
    }

    private void callOnProgress(final long ms) {
        // Once shutdown has quit the thread, the position is dropped instead of posted.
        if (!mHandlerThread.isAlive()) {
            return;
        }
        // Runs on the helper thread, not the player looper, so listeners are called off the player
        // thread.
        mHandler.post(() -> {
            int size = mListeners.size();
            for (int i = 0; i < size; i++) {
                ProgressHelper.ProgressHelperListener listener = mListeners.get(i);
                if (listener != null) {
                    listener.onProgress(ms);
                }
            }
            mListeners.removeAll(Collections.singleton(null));
        });
    }

    private long getCurrentMsPosition() {
        // Returns -1 when there is no controller, whereas getCurrentPositionMS returns 0 in that
        // case.
        return mPlayBackController != null ? mPlayBackController.getCurrentMsPosition() : -1;
    }

    private boolean isPlaying() {
        return mPlayBackController != null && mPlayBackController.isPlaying();
    }

    /**
     * Called on the player looper at every tick; nothing is reported while playback is not
     * running, so listeners get no updates until it resumes.
     */
    private void task() {
        if (isPlaying()) {
            callOnProgress(getCurrentMsPosition());
        }
    }

    public void addListener(final ProgressHelperListener listener) {
        if (!mHandlerThread.isAlive()) {
            return;
        }

        if (listener == null) {
            return;
        }

        // addIfAbsent makes a second add of the same listener do nothing.
        mHandler.post(() -> mListeners.addIfAbsent(listener));
    }

    public long getCurrentPositionMS() {
        return mPlayBackController != null ? mPlayBackController.getCurrentMsPosition() : 0;
    }

    public void removeListener(final ProgressHelperListener listener) {
        if (!mHandlerThread.isAlive()) {
            return;
        }

        if (listener == null) {
            return;
        }

        mHandler.post(() -> mListeners.remove(listener));
    }

    public void shutdown() {
        if (mHandlerThread != null) {
            // On API 18 and later, quitSafely still runs messages that are already due; older
            // versions quit at once and drop pending posts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mHandlerThread.quitSafely();
            } else {
                mHandlerThread.quit();
            }
        }
    }

    /**
     * Reschedules itself on the player looper: every loopIntervalPlaying ms (10 by default) while
     * playing, otherwise every loopInterval ms (1000), until the thread quit by shutdown() has
     * ended. Calling start twice runs two loops.
     */
    public void start() {
        mPlayerHandler.post(new Runnable() {
            @Override
            public void run() {
                task();
                int interval = isPlaying() ? loopIntervalPlaying : loopInterval;
                if (mHandlerThread.isAlive()) {
                    mPlayerHandler.postDelayed(this, interval);
                }
            }
        });
    }

    public static class Builder {
        private STRPlayBackController playBackController;
        private Looper looper;
        private int interval;
        private int intervalPlaying;

        public Builder(STRPlayBackController playBackController) {
            this.playBackController = playBackController;
            // Prefers the controller's own looper, so the polling ticks run on the thread the
            // controller uses.
            Looper controllerLooper = playBackController.getMyLooper();
            this.looper = controllerLooper != null ? controllerLooper : c0.b();
            this.interval = LOOP_INTERVAL_DEFAULT;
            this.intervalPlaying = LOOP_INTERVAL_PLAYING_DEFAULT;
        }

        public ProgressHelper build() {
            return new ProgressHelper(playBackController, looper, interval, intervalPlaying);
        }

        /**
         * The first value is the period while not playing and the second is the period while
         * playing, both in milliseconds.
         */
        public Builder setInterval(int intervalDefault, int intervalPlaying) {
            this.interval = intervalDefault;
            this.intervalPlaying = intervalPlaying;
            return this;
        }
    }
}
