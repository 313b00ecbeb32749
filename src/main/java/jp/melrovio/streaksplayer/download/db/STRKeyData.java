/*
 * Reads and writes offline license keys in str_key_data, where rows are found by asset ID and
 * license key ID. Each public call opens the encrypted database through the shared STRDataDbHelper
 * and runs its work inside a transaction. In finally it closes the cursor and ends the
 * transaction; a failure is rethrown and the transaction ends without committing. Writes are
 * upserts: a lookup on the asset/key-ID pair decides between insert and update, and the map
 * overload repeats that for each entry.
 */
package jp.melrovio.streaksplayer.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.melrovio.streaksplayer.download.enums.LicenseType;

import net.sqlcipher.database.SQLiteDatabase;

public final class STRKeyData {

    private static final String TAG = "STRKeyData";

    /**
     * Set at the start of each public call and read again in its finally block to end the
     * transaction.
     */
    private static SQLiteDatabase sqLiteDatabase;

    /**
     * Returns a new object on every call rather than a shared instance.
     */
    public static STRKeyData getInstance() {
        return new STRKeyData();
    }

    /**
     * DBから条件を指定してカーソル取得処理
     *
     * @param sqLiteDatabase SQLiteDatabaseオブジェクト
     * @param assetId コンテンツID
     * @return カーソルオブジェクト
     */
    private synchronized Cursor getCursor(SQLiteDatabase sqLiteDatabase, String assetId) {
        String sql = "SELECT * FROM " + "str_key_data" + " WHERE " + "download_asset_id" +
                "=?";

        // String.valueOf turns a null assetId into the text "null", so the query then matches rows
        // holding that string, not SQL NULL.
        return sqLiteDatabase.rawQuery(sql, new String[]{String.valueOf(assetId)});
    }

    /**
     * DBから条件を指定してカーソル取得処理
     *
     * @param sqLiteDatabase SQLiteDatabaseオブジェクト
     * @param assetId コンテンツID
     * @param licenseKeyId ライセンスキーID
     * @return カーソルオブジェクト
     */
    private synchronized Cursor getCursor(SQLiteDatabase sqLiteDatabase, String assetId, String licenseKeyId) {
        String sql = "SELECT * FROM " + "str_key_data" + " WHERE " + "download_asset_id" +
                "=? AND " + "licence_key_id" + " = ?";

        return sqLiteDatabase.rawQuery(sql,
                new String[]{String.valueOf(assetId), String.valueOf(licenseKeyId)});
    }

    /**
     * 現在保有しているオフラインライセンスキーを取得する。
     *
     * @param context Context
     * @param assetId コンテンツID
     * @return ライセンスキーの辞書(キーはライセンスキーID, 値はライセンスキー)
     */
    public synchronized Map<String, byte[]> getOfflineLicenseKeys(Context context, String assetId) {
        Cursor cursor = null;

        Map<String, byte[]> licenseKeys = new HashMap<>();

        try {
            // Opens the writable database even though this method only reads, and the read runs
            // inside a transaction.
            sqLiteDatabase = STRDataDbHelper.getInstance(context).getWritableDatabase();

            sqLiteDatabase.beginTransaction();

            cursor = getCursor(sqLiteDatabase, assetId);

            while (cursor.moveToNext()) {
                String licenseKeyId = cursor.getString(
                        cursor.getColumnIndex("licence_key_id"));

                byte[] offlineLicenseKey = cursor.getBlob(
                        cursor.getColumnIndex("licence_key"));

                // Skips rows with a null key ID or key, such as rows copied by the version 1
                // migration. If two rows share a key ID, the later row overwrites the earlier one
                // in the map.
                if (licenseKeyId != null && offlineLicenseKey != null) {
                    licenseKeys.put(licenseKeyId, offlineLicenseKey);
                }
            }

            sqLiteDatabase.setTransactionSuccessful();

        } catch (Exception ex) {
            String errMsg = "offline license key get failed : " + ex.getMessage();
            // Rethrown after finally runs, and because setTransactionSuccessful was skipped,
            // nothing is committed.
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sqLiteDatabase != null) {
                sqLiteDatabase.endTransaction();
            }
        }

        return licenseKeys;
    }

    /**
     * ライセンスキーを更新、もしくは登録する。
     *
     * @param context Context
     * @param assetId コンテンツID
     * @param licenseType ライセンスの種類
     * @param licenseKeyId ライセンスキーID
     * @param licenseKey ライセンスキー
     */
    public synchronized void update(Context context, String assetId, LicenseType licenseType, String licenseKeyId, byte[] licenseKey) {
        // Upserts one key for the asset. Every column except _id and str_media_data_id is written,
        // so an existing row has its type and key replaced.
        Cursor cursor = null;

        try {
            String licenseLog = "update : assetId = " + assetId +
                    ", license type = " + licenseType +
                    ", license key id = " + licenseKeyId +
                    ", license = " + Arrays.toString(licenseKey);

            sqLiteDatabase = STRDataDbHelper.getInstance(context).getWritableDatabase();

            sqLiteDatabase.beginTransaction();

            ContentValues contentValues = new ContentValues();
            contentValues.put("download_asset_id", assetId);
            // licenseType must not be null; its getValue result is stored as licence_type.
            contentValues.put("licence_type", licenseType.getValue());
            contentValues.put("licence_key_id", licenseKeyId);
            contentValues.put("licence_key", licenseKey);

            cursor = getCursor(sqLiteDatabase, assetId, licenseKeyId);

            // A count of 0 leads to an insert. Otherwise every row matching the pair is updated,
            // so duplicate rows all receive the same values.
            if (cursor.getCount() == 0) {
                sqLiteDatabase.insert(
                        "str_key_data", null, contentValues);
            } else {
                String whereClause = "download_asset_id" +
                        " = ? AND " +
                        "licence_key_id" + " = ?";

                sqLiteDatabase.update("str_key_data",
                        contentValues,
                        whereClause,
                        new String[]{String.valueOf(assetId), String.valueOf(licenseKeyId)});
            }

            // Marking success before finally lets endTransaction commit the insert or update.
            sqLiteDatabase.setTransactionSuccessful();

        } catch (Exception e) {
            String errMsg = "offline license key get failed : " + e.getMessage();
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sqLiteDatabase != null) {
                sqLiteDatabase.endTransaction();
            }
        }
    }

    /**
     * ライセンスキーを更新、もしくは登録する。
     *
     * @param context Context
     * @param assetId コンテンツID
     * @param licenseType ライセンスの種類
     * @param licenseKeys ライセンスキー
     */
    public void update(Context context, String assetId, LicenseType licenseType, Map<String, byte[]> licenseKeys) {

        // Entries with a null key ID or key are skipped. Each entry commits in its own
        // transaction, so if one throws, the loop stops and earlier entries stay saved.
        for (Map.Entry<String, byte[]> keySet : licenseKeys.entrySet()) {
            if (keySet.getKey() != null && keySet.getValue() != null) {
                update(context, assetId, licenseType, keySet.getKey(), keySet.getValue());
            }
        }
    }

}
