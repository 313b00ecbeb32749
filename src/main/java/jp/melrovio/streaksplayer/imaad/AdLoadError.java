package jp.melrovio.streaksplayer.imaad;

import com.google.ads.interactivemedia.v3.api.AdError;

/**
 * Why the VMAP could not be loaded: the IMA error reported to listeners and the exception behind it.
 */
public class AdLoadError {
    private final AdError error;
    private final Exception cause;

    public AdLoadError(AdError error, Exception cause) {
        this.error = error;
        this.cause = cause;
    }

    public AdError getError() {
        return error;
    }
}
