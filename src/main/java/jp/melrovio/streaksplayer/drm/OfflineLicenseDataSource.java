package jp.melrovio.streaksplayer.drm;

import android.net.Uri;

import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.upstream.StreaksHttpDataSource;
import com.google.android.exoplayer2.upstream.h;
import com.google.android.exoplayer2.upstream.n;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * オフライン再生用のライセンス取得コールバックです。<br>
 * 保存済みのオフラインキーの更新・解放のためのキーリクエストをライセンス URL へ POST します。
 * オフラインキー自体は DRM セッションマネージャーへ別途渡されます。
 */
public class OfflineLicenseDataSource implements MediaDrmCallback {

    private final n dataSourceFactory;
    private final String licenseUrl;

    /**
     * @param dataSourceFactory HTTP データソースのファクトリ
     * @param licenseUrl ライセンス URL
     */
    public OfflineLicenseDataSource(n dataSourceFactory, String licenseUrl) {
        this.dataSourceFactory = dataSourceFactory;
        this.licenseUrl = licenseUrl;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, String defaultUrl, byte[] data) throws Exception {
        return post(defaultUrl, data);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, String defaultUrl, byte[] data) throws Exception {
        return post(licenseUrl, data);
    }

    private byte[] post(String url, byte[] data) throws Exception {
        StreaksHttpDataSource dataSource = dataSourceFactory.a();
        // 2: POST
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
