/*
 * Cache record for a downloaded file: its source URL, etag, local file name, a date, and the time
 * the etag was last checked. MetaDataDatabase writes it through toContentValues and reads it back
 * through fromCursor; etagCheckDate is the only field that can change after construction.
 */
package app.remotefile;

import android.content.ContentValues;
import android.database.Cursor;

public class FileMetaData {

    private final String url;
    private final String etag;
    private final String fileName;
    private final long date;
    private long etagCheckDate;

    public String getUrl() { return url; }

    public String getEtag() { return etag; }

    public String getFileName() { return fileName; }

    public long getEtagCheckDate() { return etagCheckDate; }

    public void setEtagCheckDate(long etagCheckDate) { this.etagCheckDate = etagCheckDate; }

    public FileMetaData(String url, String etag, String fileName, long date, long etagCheckDate) {
        this.url = url;
        this.etag = etag;
        this.fileName = fileName;
        this.date = date;
        this.etagCheckDate = etagCheckDate;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // These keys must match the column names in MetaDataDatabase.COLUMNS and its table
        // definition.
        cv.put("url", url);
        cv.put("etag", etag);
        cv.put("fileName", fileName);
        cv.put("date", date);
        cv.put("etagCheckDate", etagCheckDate);
        return cv;
    }

    public static FileMetaData fromCursor(Cursor c) {
        // Reads columns by position, so the cursor must list them in COLUMNS order: url, etag,
        // fileName, date, etagCheckDate.
        return new FileMetaData(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getLong(4));
    }

    @Override
    public String toString() {
        return new StringBuilder(fileName).append(":").append(url).append("(").append(etag).append(")").toString();
    }

}
