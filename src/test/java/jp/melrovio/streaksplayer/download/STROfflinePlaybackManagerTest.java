/*
 * Writes rows straight into the str_media_data table and checks that STROfflinePlaybackManager
 * reads back each asset's download state and percent, and null for an asset with no row. A second
 * test runs a STRDownloadTask against a large file on a local server. It cancels the task once
 * bytes reach disk and runs it again. It then expects exactly one result, equal to the full body
 * length. insertMedia is package-visible so other tests can seed the same table.
 */
package jp.melrovio.streaksplayer.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.melrovio.streaksplayer.download.db.STRDataDbHelper;
import jp.melrovio.streaksplayer.model.STRDownloadStatus;
import jp.melrovio.streaksplayer.model.STRDownloadStatus.DownloadState;
import testutil.LocalServer;

/** Download status read from the rows of the media database, and files downloaded for it. */
@RunWith(RobolectricTestRunner.class)
public class STROfflinePlaybackManagerTest {

    /** Adds a media row for the asset, with a status (if any), a licence expiry and a path. */
    static void insertMedia(Context context, String assetId, STRDownloadStatus status, long expiredAt, String path)
            throws IOException {
        // The column names must match the str_media_data table that the manager and the helper
        // read.
        ContentValues values = new ContentValues();
        values.put("download_asset_id", assetId);
        values.put("expired_at", expiredAt);
        values.put("download_path", path);
        // With a null status the column is left out of the row entirely.
        if (status != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The status is stored as Java-serialized bytes, so writeObject only succeeds if
            // STRDownloadStatus is Serializable.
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

        // No row was inserted for st-none, so the manager returns null rather than a status.
        assertNull(manager.getDownloadStatus(context, "st-none"));
        STRDownloadStatus loading = manager.getDownloadStatus(context, "st-loading");
        assertEquals(DownloadState.STATUS_DOWNLOADING, loading.getDownloadState());
        // A delta of 0 requires the stored percent to come back exactly as 42.5.
        assertEquals(42.5f, loading.getDownloadPercent(), 0f);
        assertEquals(DownloadState.STATUS_COMPLETE, manager.getDownloadStatus(context, "st-done").getDownloadState());
    }

    @Test
    public void aDownloadCancelledPartwayIsDownloadedInFullNextTime() throws Exception {
        LocalServer server = LocalServer.start();
        // 32 << 20 is 33,554,432 bytes, all of them zero.
        byte[] body = new byte[32 << 20];
        server.put("/big.bin", 200, body);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "big.bin");
        // The callback appends while the await condition reads on the test thread, so a
        // copy-on-write list is used.
        List<Long> lengths = new CopyOnWriteArrayList<>();
        STRDownloadTask<Long> task = new STRDownloadTask<Long>(Looper.getMainLooper(), Uri.parse(server.url("/big.bin")),
                file, "test", new STRDownloadTask.Callback<Long>() {
                    @Override
                    public void onSuccess(Long length) {
                        lengths.add(length);
                    }

                    @Override
                    public void onFail(Exception exception) {
                        lengths.add(-1L);
                    }
                }) {
            @Override
            protected Long getResult() {
                return downloadedFile.length();
            }
        };

        task.exec();
        LocalServer.await(() -> file.length() > 0);
        // Cancels once the first bytes are on disk. The sleep and main-looper idle then flush
        // anything the cancelled run posts before the second exec; an onFail would show up as -1.
        task.cancel();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        task.exec();
        LocalServer.await(() -> !lengths.isEmpty());

        // Exactly one entry, equal to the body length. This shows the cancelled run reported
        // nothing and the retry did not leave partial bytes in addition to a full copy.
        assertEquals(List.of((long) body.length), lengths);
        server.stop();
    }
}
