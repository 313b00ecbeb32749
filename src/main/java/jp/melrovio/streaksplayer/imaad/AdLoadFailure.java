package jp.melrovio.streaksplayer.imaad;

import com.google.ads.interactivemedia.v3.api.AdError;

/**
 * The VMAP load failure that VmapDispatcher reports; listeners take it as an {@link AdLoadError}.
 */
public class AdLoadFailure extends AdLoadError {

    public AdLoadFailure(AdError error, Exception cause) {
        super(error, cause);
    }
}
