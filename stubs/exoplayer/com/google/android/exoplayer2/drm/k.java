// Stand-in for the ExoPlayer fork's HttpMediaDrmCallback: POSTs key and provisioning requests over the
// part-1 HTTP data source, with the request properties it is given.
package com.google.android.exoplayer2.drm;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.upstream.StreaksHttpDataSource;
import com.google.android.exoplayer2.upstream.h;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class k implements MediaDrmCallback {
    private final String defaultLicenseUrl;
    private final boolean forceDefaultLicenseUrl;
    private final StreaksHttpDataSource.b dataSourceFactory;
    private final Map<String, String> keyRequestProperties = new HashMap<>();

    public k(String defaultLicenseUrl, boolean forceDefaultLicenseUrl, StreaksHttpDataSource.b dataSourceFactory) {
        this.defaultLicenseUrl = defaultLicenseUrl;
        this.forceDefaultLicenseUrl = forceDefaultLicenseUrl;
        this.dataSourceFactory = dataSourceFactory;
    }

    /** Sets a header sent with key requests. */
    public void a(String name, String value) {
        synchronized (keyRequestProperties) {
            keyRequestProperties.put(name, value);
        }
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, String defaultUrl, byte[] data) throws Exception {
        // Posts the data itself as the body to defaultUrl, whereas ExoPlayer's
        // HttpMediaDrmCallback appends it to the URL as a signedRequest parameter and posts an
        // empty body.
        return post(defaultUrl, data, new HashMap<>());
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, String defaultUrl, byte[] data) throws Exception {
        String url = (forceDefaultLicenseUrl || TextUtils.isEmpty(defaultUrl)) ? defaultLicenseUrl : defaultUrl;
        Map<String, String> headers;
        synchronized (keyRequestProperties) {
            headers = new HashMap<>(keyRequestProperties);
        }
        // Sends only the headers set through a, whereas ExoPlayer's version also adds a
        // Content-Type header and, for PlayReady, a SOAPAction header.
        return post(url, data, headers);
    }

    private byte[] post(String url, byte[] data, Map<String, String> headers) throws Exception {
        StreaksHttpDataSource dataSource = dataSourceFactory.a();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            dataSource.a(header.getKey(), header.getValue());
        }
        h dataSpec = new h(Uri.parse(url), null, 2, data, 0L, 0L, -1L, null, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            dataSource.open(dataSpec);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            dataSource.close();
        }
        return out.toByteArray();
    }
}
