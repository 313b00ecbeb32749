/*
 * Pairs a download stage with its progress as an immutable, serializable value, fixed in the
 * constructor and only read afterwards.
 */
package jp.melrovio.streaksplayer.model;

/**
 * ダウンロードの状態
 */
public class STRDownloadStatus implements java.io.Serializable {

    /**
     * ダウンロードの段階
     */
    public enum DownloadState {
        STATUS_REQUESTED,
        STATUS_LICENSE_REQUESTED,
        STATUS_LICENSE_COMPLETE,
        STATUS_LICENSE_ERROR,
        STATUS_DOWNLOADING,
        STATUS_SUSPEND,
        STATUS_CANCEL,
        STATUS_COMPLETE,
        STATUS_ERROR
    }

    private final DownloadState downloadState;
    private final float downloadPercent;

    /**
     * Checks neither the percent range nor whether it fits the state, so, e.g., STATUS_ERROR with
     * 42.5 is stored as given.
     */
    public STRDownloadStatus(DownloadState downloadState, float downloadPercent) {
        this.downloadState = downloadState;
        this.downloadPercent = downloadPercent;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    /**
     * From 0 to 100.
     */
    public float getDownloadPercent() {
        return downloadPercent;
    }
}
