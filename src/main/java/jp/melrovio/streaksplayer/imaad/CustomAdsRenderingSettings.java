package jp.melrovio.streaksplayer.imaad;

/**
 * Rendering settings that also keep where content starts, which the ads loader sets when playback
 * begins past some ad breaks.
 */
public class CustomAdsRenderingSettings extends AdRenderingSettings {
    private int adMode;
    private double contentStartSeconds = -1;

    public void setContentStart(int adMode, double contentStartSeconds) {
        this.adMode = adMode;
        this.contentStartSeconds = contentStartSeconds;
    }
}
