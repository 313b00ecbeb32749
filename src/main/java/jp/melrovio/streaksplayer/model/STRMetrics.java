/*
 * Holds the monitoring server settings as immutable, serializable values set once in the
 * constructor.
 */
package jp.melrovio.streaksplayer.model;

import java.io.Serializable;

/**
 * 計測サーバーの情報 (the "metrics" object of the Playback API).
 */
public class STRMetrics implements Serializable {

    private final String host;
    private final String session;
    private final long sessionExpire;
    /**
     * Monitor treats 0 or below as unset and falls back to 10 seconds, so 0 gives a ping every
     * 10000 ms.
     */
    private final int pingTime;
    private final int sessionMaxAge;

    public STRMetrics(String host, String session, long sessionExpire, int pingTime, int sessionMaxAge) {
        this.host = host;
        this.session = session;
        this.sessionExpire = sessionExpire;
        this.pingTime = pingTime;
        this.sessionMaxAge = sessionMaxAge;
    }

    public String getHost() {
        return host;
    }

    public String getSession() {
        return session;
    }

    /** Seconds between two playhead beacons. */
    public int getPingTime() {
        return pingTime;
    }
}
