/*
 * Holds the pod values of one ad; the class exposes only setters, each of which stores its
 * argument unchanged.
 */
package jp.melrovio.streaksplayer.model;

/**
 * 広告ポッド情報 (the IMA AdPodInfo values).
 */
public class STRAdPodInfo {

    /**
     * Ints and doubles start at 0 and bumper at false, so a value that is never set stays zero.
     */
    private int totalAds;
    private int adPosition;
    private boolean bumper;
    private double maxDuration;
    private int podIndex;
    private double timeOffset;

    public STRAdPodInfo() {
    }

    public void setTotalAds(int totalAds) {
        this.totalAds = totalAds;
    }

    public void setAdPosition(int adPosition) {
        this.adPosition = adPosition;
    }

    public void setBumper(boolean bumper) {
        this.bumper = bumper;
    }

    public void setMaxDuration(double maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void setPodIndex(int podIndex) {
        this.podIndex = podIndex;
    }

    public void setTimeOffset(double timeOffset) {
        this.timeOffset = timeOffset;
    }
}
