// Stand-in for the NPAW Youbora library (lib6): Timer, which ticks on the looper it was made on.
package com.npaw.youbora.lib6;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class Timer {
    public interface TimerEventListener {
        /** @param delta ms since the previous tick, or since start */
        void onTimerEvent(long delta);
    }

    private final TimerEventListener listener;
    private final long intervalMs;
    private final Handler handler;
    private boolean running;
    private long lastTick;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            long delta = now - lastTick;
            lastTick = now;
            listener.onTimerEvent(delta);
            // The listener may have stopped the timer.
            if (running) {
                handler.postDelayed(this, intervalMs);
            }
        }
    };

    public Timer(TimerEventListener listener, long intervalMs) {
        this.listener = listener;
        this.intervalMs = intervalMs;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** Starts ticking; does nothing while already running. */
    public void start() {
        if (!running) {
            running = true;
            lastTick = SystemClock.uptimeMillis();
            handler.postDelayed(tick, intervalMs);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
