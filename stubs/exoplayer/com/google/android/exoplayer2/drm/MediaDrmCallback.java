// Stand-in for the ExoPlayer fork's MediaDrmCallback: executes provisioning and key requests.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

public interface MediaDrmCallback {
    byte[] executeProvisionRequest(UUID uuid, String defaultUrl, byte[] data) throws Exception;

    byte[] executeKeyRequest(UUID uuid, String defaultUrl, byte[] data) throws Exception;
}
