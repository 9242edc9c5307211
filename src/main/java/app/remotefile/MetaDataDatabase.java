/*
 * SQLite store for remote-file metadata, with one table per FileTable kind, each using the same
 * five columns. saveMeta updates or inserts a row keyed on the exact URL, and findByUrlPrefix
 * reads back at most one row. Any change of schema version drops both tables and rebuilds them
 * empty.
 */
package app.remotefile;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import atws.shared.connection.Providers;

import app.core.AppLog;

public class MetaDataDatabase extends SQLiteOpenHelper {

    /**
     * Order matters because FileMetaData.fromCursor reads these positions.
     */
    public final static String[] COLUMNS = {"url", "etag", "fileName", "date", "etagCheckDate"};

    public MetaDataDatabase() {
        // Version 2 is compared with the stored version, which decides whether onUpgrade or
        // onDowngrade runs.
        super(Providers.getServiceProvider().getContext().getApplicationContext(),
                "atws_remote_file_meta_data", null, 2);
        // getWritableDatabase runs onCreate or an upgrade first if needed; the IF NOT EXISTS
        // statements then do nothing for tables and indexes that already exist.
        createTables(getWritableDatabase());
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createTables(sqLiteDatabase);
    }

    private void createTables(SQLiteDatabase db) {
        createImageTables(db);
        createWebAppTables(db);
    }

    private static void createImageTables(SQLiteDatabase db) {
        createTable(db, FileTable.ImageFile);
        db.execSQL("CREATE INDEX IF NOT EXISTS urlIndex ON " +
                FileTable.ImageFile.getTableName() + " (url)");
        db.execSQL("CREATE INDEX IF NOT EXISTS dateIndex ON " +
                FileTable.ImageFile.getTableName() + " (date)");
    }

    private static void createWebAppTables(SQLiteDatabase db) {
        createTable(db, FileTable.WebAppFile);
        db.execSQL("CREATE INDEX IF NOT EXISTS fileNameIndex ON " +
                FileTable.WebAppFile.getTableName() + " (fileName)");
    }

    /**
     * All five columns are NOT NULL, so writing a record with a null etag, URL or file name fails
     * in the database.
     */
    private static void createTable(SQLiteDatabase db, FileTable f) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + f.getTableName() + " (" +
                "url TEXT NOT NULL," +
                "etag TEXT NOT NULL," +
                "fileName TEXT NOT NULL," +
                "date INTEGER NOT NULL," +
                "etagCheckDate INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        AppLog.info("atws_remote_file_meta_data is upgraded.");
        // Upgrades keep no data: both tables are dropped and recreated, so all cached metadata is
        // lost.
        dropTables(sqLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        AppLog.info("atws_remote_file_meta_data is downgraded.");
        dropTables(sqLiteDatabase);
    }

    private void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + FileTable.ImageFile.getTableName());
        db.execSQL("DROP TABLE IF EXISTS " + FileTable.WebAppFile.getTableName());
        onCreate(db);
    }

    public void saveMeta(FileMetaData meta, FileTable f) {
        // Matches on the exact URL; when no row matches, insertOrThrow adds one and raises an
        // SQLException on failure.
        upsert(meta, f, "url = ?", new String[]{meta.getUrl()});
    }

    private void upsert(FileMetaData meta, FileTable f, String where, String[] args) {
        String tableName = f.getTableName();
        SQLiteDatabase db = getWritableDatabase();
        // A limit of 1 is enough because only existence is tested.
        Cursor c = db.query(tableName, COLUMNS, where, args, null, null, null, "1");
        if (c.getCount() > 0) {
            c.close();
            db.update(tableName, meta.toContentValues(), where, args);
        } else {
            c.close();
            db.insertOrThrow(tableName, null, meta.toContentValues());
        }
    }

    public FileMetaData findByUrlPrefix(String url, FileTable f) {
        // A null url drops the WHERE clause, returning the table's first row; otherwise "a/b"
        // matches any URL that starts with "a/b".
        return queryFirst(f, url == null ? null : "url LIKE ?", url == null ? null : new String[]{url + "%"});
    }

    private FileMetaData queryFirst(FileTable f, String where, String[] args) {
        FileMetaData result = null;
        SQLiteDatabase db = getReadableDatabase();
        // At most one row comes back, so the loop keeps that row or returns null when nothing
        // matches.
        Cursor c = db.query(f.getTableName(), COLUMNS, where, args, null, null, null, "1");
        try {
            while (c.moveToNext()) {
                result = FileMetaData.fromCursor(c);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Each kind names its own table; all share the schema from createTable.
     */
    public enum FileTable {
        ImageFile {
            @Override
            public String getTableName() {
                return "metaImage";
            }
        },
        WebAppFile {
            @Override
            public String getTableName() {
                return "webAppFileMetaData";
            }
        };

        public abstract String getTableName();
    }
}
