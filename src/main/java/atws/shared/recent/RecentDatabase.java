/*
 * Stores recently used keys with a timestamp in one SQLite table whose names and limits each
 * subclass supplies. upsert adds or refreshes a key, and findByPrefix returns the newest matching
 * keys up to the query limit. trimToLimit deletes the oldest rows once the table holds more than
 * the maximum. Trimming runs only when a caller invokes it; upsert never trims.
 */
package atws.shared.recent;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core.AppLog;

import java.util.ArrayList;

/**
 * Base database helper for keeping recently used entries.
 */
public abstract class RecentDatabase<R extends RecentEntry> extends SQLiteOpenHelper {

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no unique constraint on the key, so keeping one row per key depends on upsert
        // checking before it inserts.
        db.execSQL("CREATE TABLE " + getTableName() + " (" +
                getKeyColumn() + " TEXT NOT NULL," +
                getDateColumn() + " INTEGER NOT NULL" +
                ")");
        db.execSQL("CREATE INDEX " + getKeyIndexName() + " ON " + getTableName() + " (" +
                getKeyColumn() +
                ")");
        db.execSQL("CREATE INDEX " + getDateIndexName() + " ON " + getTableName() + " (" +
                getDateColumn() +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLog.info(tableName + " is upgraded.");
        // Any version change drops the table, so all stored history is lost.
        db.execSQL("DROP TABLE IF EXISTS " + getTableName());
        onCreate(db);
    }

    public void upsert(R history) {
        // first query to see if the record is already there
        SQLiteDatabase db = getWritableDatabase();
        // Checks for at most one row with this key; the update below still rewrites every row that
        // has the key.
        Cursor cursor =
                db.query(getTableName(), new String[]{getKeyColumn()},
                        getKeyColumn() + " = ?",
                        new String[]{history.getKey()},
                        null, null, null, "1");

        // The cursor is closed on both branches before writing.
        if (cursor.getCount() > 0) {
            cursor.close();
            // update existing record
            db.update(getTableName(), history.toContentValues(), getKeyColumn() + " = ?",
                    new String[]{history.getKey()});
        } else {
            cursor.close();
            // insert new record
            db.insertOrThrow(getTableName(), null, history.toContentValues());
        }
    }

    public ArrayList<R> findByPrefix(String sym) {
        SQLiteDatabase db = getReadableDatabase();
        // A null prefix drops the WHERE clause and returns the newest keys overall. SQLite LIKE is
        // case-insensitive for ASCII, and % or _ inside the prefix act as wildcards.
        Cursor cursor = db.query(getTableName(),
                new String[]{getKeyColumn()},
                sym == null ? null : getKeyColumn() + " LIKE ?",
                sym == null ? null : new String[]{sym + "%"},
                null, null, getDateColumn() + " DESC",
                Integer.toString(getQueryLimit()));
        try {
            ArrayList<R> list = new ArrayList<R>(getQueryLimit());
            while (cursor.moveToNext()) {
                // Only the key column is read, so every entry is built with date -1.
                list.add(createEntry(cursor.getString(0), -1));
            }
            return list;
        } finally {
            cursor.close();
        }
    }

    public void trimToLimit() {
        SQLiteDatabase db = getWritableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, getTableName());
        // Example: with a maximum of 100 and 103 rows, the 3 oldest rows are read, the last of
        // them gives the cutoff date, and every row dated at or before it is deleted.
        if (count - getMaxEntries() > 0) {
            // find the oldest records beyond the limit
            Cursor cursor = db.query(getTableName(), new String[]{getDateColumn()},
                    null,
                    null,
                    null, null, getDateColumn() + " ASC",
                    Long.toString(count - getMaxEntries()));
            if (cursor.moveToLast()) {
                // and remove all records with earlier or equal dates
                long date = cursor.getLong(0);
                cursor.close();
                // Rows sharing the cutoff date are deleted as well, so the table can end up below
                // the maximum.
                db.delete(getTableName(), getDateColumn() + " <= ?",
                        new String[]{Long.toString(date)});
            } else {
                AppLog.logAlert("Couldn't maintain Recent Search database.");
                cursor.close();
            }
        }
    }

    /**
     * Builds an entry for a key; findByPrefix always passes -1 as the date.
     */
    protected abstract R createEntry(String key, long date);

    protected RecentDatabase(Context context, String tableName, int version) {
        super(context, tableName, null, version);
        this.tableName = tableName;
    }

    protected abstract String getTableName();

    protected abstract String getKeyIndexName();

    protected abstract String getDateIndexName();

    protected abstract String getKeyColumn();

    protected abstract String getDateColumn();

    protected abstract int getMaxEntries();

    protected abstract int getQueryLimit();

    /**
     * The name given to the constructor, which is also passed to SQLiteOpenHelper as the database
     * name; it is used only in the upgrade log.
     */
    private final String tableName;
}
