package jp.melrovio.streaksplayer.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import jp.melrovio.streaksplayer.download.db.STRDataDbHelper;
import jp.melrovio.streaksplayer.model.STRDownloadStatus;
import jp.melrovio.streaksplayer.model.STRDownloadStatus.DownloadState;

/** Download status read from the rows of the media database. */
@RunWith(RobolectricTestRunner.class)
public class STROfflinePlaybackManagerTest {

    /** Adds a media row for the asset, with a status (if any), a licence expiry and a path. */
    static void insertMedia(Context context, String assetId, STRDownloadStatus status, long expiredAt, String path)
            throws IOException {
        ContentValues values = new ContentValues();
        values.put("download_asset_id", assetId);
        values.put("expired_at", expiredAt);
        values.put("download_path", path);
        if (status != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(status);
            }
            values.put("status", bytes.toByteArray());
        }
        STRDataDbHelper.getInstance(context).getWritableDatabase().insert("str_media_data", null, values);
    }

    @Test
    public void statusIsNotDownloadedDownloadingOrDownloaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        insertMedia(context, "st-loading", new STRDownloadStatus(DownloadState.STATUS_DOWNLOADING, 42.5f), 0, null);
        insertMedia(context, "st-done", new STRDownloadStatus(DownloadState.STATUS_COMPLETE, 100f), 0, null);
        STROfflinePlaybackManager manager = STROfflinePlaybackManager.getInstance();

        assertNull(manager.getDownloadStatus(context, "st-none"));
        STRDownloadStatus loading = manager.getDownloadStatus(context, "st-loading");
        assertEquals(DownloadState.STATUS_DOWNLOADING, loading.getDownloadState());
        assertEquals(42.5f, loading.getDownloadPercent(), 0f);
        assertEquals(DownloadState.STATUS_COMPLETE, manager.getDownloadStatus(context, "st-done").getDownloadState());
    }
}
