/*
 * Creates and opens an encrypted SQLCipher database that holds download media records and their
 * license keys. getInstance hands out one shared helper, and its constructor loads the SQLCipher
 * native libraries before any database is opened. Both database getters pass the fixed passphrase
 * through to the SQLCipher helper. onCreate builds both tables on a fresh install. onUpgrade, for
 * a version 1 database, adds the key table and copies each media row's asset ID and "file" blob
 * into it as a license key.
 */
package jp.melrovio.streaksplayer.download.db;

import android.content.ContentValues;
import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class STRDataDbHelper  extends SQLiteOpenHelper {

    private static final String TAG = STRDataDbHelper.class.getSimpleName();
    private static final String STRING_TEXT = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String BLOB_TYPE = " BLOB";
    private static final String COMMA_SEP = ",";

    /**
     * If this is raised above 2, onUpgrade receives oldVersion 2, which matches no switch case, so
     * the upgrade does no work.
     */
    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "StreaksData.db";
    private static final String DB_ENCRYPT_KEY = "YOUR_DB_ENCRYPT_KEY";

    private static final String SQL_CREATE_TABLE_MEDIA_DATA =
            "CREATE TABLE " + "str_media_data" + " (" +
                "_id" + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                "download_asset_id" + STRING_TEXT + COMMA_SEP +
                "file" + BLOB_TYPE + COMMA_SEP +
                "downloaded_at" + INTEGER_TYPE + COMMA_SEP +
                "capacity" + INTEGER_TYPE + COMMA_SEP +
                "expired_at" + INTEGER_TYPE + COMMA_SEP +
                "source" + BLOB_TYPE + COMMA_SEP +
                "status" + BLOB_TYPE + COMMA_SEP +
                "download_path" + STRING_TEXT +
            " )";

    /**
     * Each key row points at its media row through str_media_data_id. The version 1 migration
     * leaves that column, key_index, licence_type and licence_key_id empty.
     */
    private static final String SQL_CREATE_TABLE_KEY_DATA =
            "CREATE TABLE " + "str_key_data" + " (" +
                "_id" + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                "download_asset_id" + STRING_TEXT + COMMA_SEP +
                "key_index" + INTEGER_TYPE + COMMA_SEP +
                "licence_type" + STRING_TEXT + COMMA_SEP +
                "licence_key_id" + STRING_TEXT + COMMA_SEP +
                "licence_key" + BLOB_TYPE + COMMA_SEP +
                "str_media_data_id" + INTEGER_TYPE + COMMA_SEP +
                "FOREIGN KEY(" + "str_media_data_id" + ") " +
                    "REFERENCES " + "str_media_data" + "(" + "_id" + ")" +
            " )";

    private static STRDataDbHelper singleton = null;

    /**
     * Synchronized so that concurrent first calls create only one helper. Later calls return that
     * helper whatever Context they pass.
     */
    public static synchronized STRDataDbHelper getInstance(Context context) {

        if ( singleton == null ) {
            singleton = new STRDataDbHelper(context);
        }
        return singleton;
    }

    public STRDataDbHelper(Context context) {

        super(context, DB_NAME, null, DB_VERSION);

        // loadLibs must run before the first getReadableDatabase or getWritableDatabase call,
        // because that is when the superclass actually opens the file.
        SQLiteDatabase.loadLibs(context);
    }

    /**
     * Hides the passphrase from callers by overriding the no-argument getter.
     */
    public synchronized SQLiteDatabase getReadableDatabase() {

        return super.getReadableDatabase(DB_ENCRYPT_KEY);
    }

    public synchronized SQLiteDatabase getWritableDatabase() {

        return super.getWritableDatabase(DB_ENCRYPT_KEY);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        sqLiteDatabase.execSQL(SQL_CREATE_TABLE_MEDIA_DATA);
        sqLiteDatabase.execSQL(SQL_CREATE_TABLE_KEY_DATA);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        String oldNewVerMsg = "onUpgrade : " + oldVersion + " -> " + newVersion;

        // Only a forward move does work. If any step throws, setTransactionSuccessful is skipped,
        // so endTransaction in finally rolls back the new table and any copied rows.
        if (oldVersion < newVersion) {
            sqLiteDatabase.beginTransaction();

            Cursor mediaDataCursor = null;

            try {
                switch (oldVersion) {
                    case 1:
                        // ライセンスキー用のテーブルを作成し、データ移行を行う。
                        sqLiteDatabase.execSQL(SQL_CREATE_TABLE_KEY_DATA);

                        // Every media row yields one key row, so three media rows give three key
                        // rows, even where "file" is null.
                        mediaDataCursor = sqLiteDatabase.rawQuery(
                                "SELECT * FROM " + "str_media_data", null);

                        // メディアデータ情報から移行対象のライセンスキーの情報を取得し、保持する。
                        while (mediaDataCursor.moveToNext()) {
                            String assetId = mediaDataCursor.getString(
                                    mediaDataCursor.getColumnIndex("download_asset_id"));

                            byte[] licenseKey = mediaDataCursor.getBlob(
                                    mediaDataCursor.getColumnIndex("file"));

                            ContentValues contentValues = new ContentValues();
                            contentValues.put("download_asset_id", assetId);
                            contentValues.put("licence_key", licenseKey);

                            // Only the asset ID and key blob are set. Because licence_key_id stays
                            // null, getOfflineLicenseKeys in STRKeyData later skips these rows.
                            sqLiteDatabase.insert("str_key_data", null, contentValues);
                        }

                        sqLiteDatabase.setTransactionSuccessful();
                        break;
                }
            } catch (Exception e) {
                String oldNewVerErrorMsg = "onUpgrade error occurred : " + e.getMessage();
            }  finally {
                if (mediaDataCursor != null) {
                    mediaDataCursor.close();
                }
                // Runs on both success and failure, and commits only when setTransactionSuccessful
                // was reached.
                sqLiteDatabase.endTransaction();
            }
        }
    }
}
