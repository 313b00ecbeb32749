package jp.melrovio.streaksplayer.monitor;

import java.util.Map;

/**
 * A monitor that sends playback beacons and tells its listeners about each one.
 */
public interface MonitorLoader {

    void addEventListener(MonitorEventListener listener);

    void removeEventListener(MonitorEventListener listener);

    /**
     * Told of every beacon once MonitorRequester has sent it or given up on it.
     */
    interface MonitorEventListener {
        void onSend(String event, Map<String, Object> values, boolean succeeded);
    }

    /**
     * What the app tells the monitor: the server and the fields sent with every beacon.
     */
    interface MonitorInfoAdapter {
        /** Host of the monitoring server, used when the source's metrics name none. */
        String getHost();

        /** App, user and device fields added to every beacon. */
        Map<String, Object> getInfo();
    }
}
