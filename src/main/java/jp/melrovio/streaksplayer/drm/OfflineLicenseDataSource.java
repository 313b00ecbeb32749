package jp.melrovio.streaksplayer.drm;

import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.k;
import com.google.android.exoplayer2.upstream.n;

import java.util.UUID;

/**
 * オフライン再生用のライセンス取得コールバックです。<br>
 * 保存済みのオフラインキーの更新・解放のためのキーリクエストをライセンス URL へ POST します。
 * オフラインキー自体は DRM セッションマネージャーへ別途渡されます。
 */
public class OfflineLicenseDataSource implements MediaDrmCallback {

    /** Posts to the licence URL whatever URL the request names. */
    private final k callback;

    /**
     * @param dataSourceFactory HTTP データソースのファクトリ
     * @param licenseUrl ライセンス URL
     */
    public OfflineLicenseDataSource(n dataSourceFactory, String licenseUrl) {
        this.callback = new k(licenseUrl, true, dataSourceFactory);
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, String defaultUrl, byte[] data) throws Exception {
        return callback.executeProvisionRequest(uuid, defaultUrl, data);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, String defaultUrl, byte[] data) throws Exception {
        return callback.executeKeyRequest(uuid, defaultUrl, data);
    }
}
