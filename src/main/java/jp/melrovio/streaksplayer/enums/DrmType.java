/*
 * Two DRM kinds; getDrmTypeName returns the same lowercase texts that LicenseType's getValue uses.
 */
package jp.melrovio.streaksplayer.enums;

/**
 * DRMの種類
 */
public enum DrmType {
    WIDE_VINE("widevine"),
    PLAY_READY("playready");

    private final String drmTypeName;

    DrmType(String drmTypeName) {
        this.drmTypeName = drmTypeName;
    }

    public String getDrmTypeName() {
        return drmTypeName;
    }
}
