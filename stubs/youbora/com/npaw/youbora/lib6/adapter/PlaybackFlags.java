// Stand-in for the NPAW Youbora library (lib6): the state flags of a view, which the fire* calls change.
package com.npaw.youbora.lib6.adapter;

public class PlaybackFlags {
    boolean started;
    boolean joined;
    boolean paused;
    boolean buffering;
    boolean seeking;
    /** A view was stopped and no new one has started. */
    boolean ended;

    public boolean isStarted() {
        return started;
    }

    public boolean isPaused() {
        return paused;
    }

    void reset() {
        started = false;
        joined = false;
        paused = false;
        buffering = false;
        seeking = false;
    }
}
