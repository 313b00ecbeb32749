/*
 * Holds a maximum bitrate, an enabled flag and a timeout, with -1 as the default for both numbers.
 */
package jp.melrovio.streaksplayer.imaad;

public class PlaybackConfig {
    private int maxBitrateKbps = -1;
    private boolean enabled = true;
    private int timeoutMs = -1;

    public PlaybackConfig() {

    }
}
