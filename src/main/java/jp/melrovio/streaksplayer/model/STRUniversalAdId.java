/*
 * Holds one registry and value pair of a universal ad ID, filled through setters for STRAd's
 * array.
 */
package jp.melrovio.streaksplayer.model;

/**
 * 広告のユニバーサルID
 */
public class STRUniversalAdId {

    private String adIdRegistry;
    private String adIdValue;

    public STRUniversalAdId() {
    }

    public void setAdIdRegistry(String adIdRegistry) {
        this.adIdRegistry = adIdRegistry;
    }

    public void setAdIdValue(String adIdValue) {
        this.adIdValue = adIdValue;
    }
}
