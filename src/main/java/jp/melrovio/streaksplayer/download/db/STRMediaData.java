package jp.melrovio.streaksplayer.download.db;

import android.content.Context;
import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

import jp.melrovio.streaksplayer.model.STRDownloadStatus;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Reads rows of str_media_data, one per downloaded asset. expired_at is in epoch milliseconds;
 * status holds a serialized STRDownloadStatus.
 */
public final class STRMediaData {

    private static final String TAG = "STRMediaData";

    public static STRMediaData getInstance() {
        return new STRMediaData();
    }

    private Cursor getCursor(Context context, String assetId, String column) {
        SQLiteDatabase sqLiteDatabase = STRDataDbHelper.getInstance(context).getReadableDatabase();
        return sqLiteDatabase.rawQuery("SELECT " + column + " FROM str_media_data"
                + " WHERE download_asset_id=? ORDER BY _id DESC", new String[]{String.valueOf(assetId)});
    }

    /**
     * @return the folder the asset was downloaded under, or null when there is no row for it
     */
    public synchronized String getDownloadPath(Context context, String assetId) {
        try (Cursor cursor = getCursor(context, assetId, "download_path")) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * @return true while the offline licence of the asset is still valid: a row exists and its
     *     expired_at is NULL (no limit) or later than now
     */
    public synchronized boolean checkExpirationOfflineLicenseKey(Context context, String assetId) {
        try (Cursor cursor = getCursor(context, assetId, "expired_at")) {
            if (!cursor.moveToFirst()) {
                return false;
            }
            return cursor.isNull(0) || cursor.getLong(0) > System.currentTimeMillis();
        }
    }

    /**
     * @return the stored status of the asset, or null when it has no row or no status
     */
    public synchronized STRDownloadStatus getDownloadStatus(Context context, String assetId) {
        try (Cursor cursor = getCursor(context, assetId, "status")) {
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0)))) {
                return (STRDownloadStatus) in.readObject();
            } catch (Exception e) {
                // An unreadable status reads as not downloaded.
                return null;
            }
        }
    }
}
