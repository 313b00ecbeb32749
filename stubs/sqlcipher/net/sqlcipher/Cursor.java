// Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher): net.sqlcipher.Cursor.
package net.sqlcipher;

/** A cursor over the rows of a query; the rows come from Android's own SQLite. */
public interface Cursor extends android.database.Cursor {
}
