// Stand-in for the ExoPlayer fork's FrameworkMediaDrm: wraps android.media.MediaDrm to read its
// properties; `a_4` is its default provider.
package com.google.android.exoplayer2.drm;

import android.media.MediaDrm;

import java.util.UUID;

public final class j {

    /** ExoMediaDrm.Provider. */
    public interface Provider {
        j acquire(UUID uuid) throws Exception;
    }

    /** The default provider. */
    public static final Provider a_4 = j::c;

    private final MediaDrm mediaDrm;

    private j(MediaDrm mediaDrm) {
        this.mediaDrm = mediaDrm;
    }

    /** A new instance for the scheme; throws if the device does not support it. */
    public static j c(UUID uuid) throws Exception {
        return new j(new MediaDrm(uuid));
    }

    /** A string property of the DRM. */
    public String a(String name) {
        return mediaDrm.getPropertyString(name);
    }

    public void release() {
        mediaDrm.release();
    }
}
