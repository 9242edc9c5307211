package image;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.remotefile.FileMetaData;
import app.remotefile.MetaDataDatabase;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Database for storing cached images' metadata
 */
public class ImageDatabase {

	private final MetaDataDatabase m_database = new MetaDataDatabase();

	protected ImageDatabase() {}

	/**
	 * Retrieve and remove from the database all image metadata dated about a month ago or earlier
	 *
	 * @return A list containing the removed image metadata
	 */
	public ArrayList<FileMetaData> getExpiredEntries() {
		Calendar deleteBefore = Calendar.getInstance();
		// 720 hours = 30 days.
		deleteBefore.add( Calendar.HOUR, -720 ); // About a month ago
		SQLiteDatabase db = m_database.getWritableDatabase();

		// The same selection is used to read the rows and then to delete them. Rows are removed
		// from the table before the caller deletes any files.
		String selection = "date <= ?";
		String[] selectionArgs = { Long.toString( deleteBefore.getTimeInMillis() ) };
		String table = MetaDataDatabase.FileTable.ImageFile.getTableName();
		Cursor c = db.query( table, MetaDataDatabase.COLUMNS, selection, selectionArgs, null, null, null );

		ArrayList<FileMetaData> result = new ArrayList<FileMetaData>();
		try {
			while ( c.moveToNext() )
				result.add( FileMetaData.fromCursor( c ) );
		} finally {
			c.close();
		}

		// The delete runs after the cursor is closed, so the returned list is complete.
		db.delete( table, selection, selectionArgs );
		return result;
	}

	/**
	 * Retrieve all image metadata and clear the table
	 *
	 * @return A list containing all image metadata
	 */
	public ArrayList<FileMetaData> getAllEntries() {
		SQLiteDatabase db = m_database.getWritableDatabase();

		String table = MetaDataDatabase.FileTable.ImageFile.getTableName();
		Cursor c = db.query( table, MetaDataDatabase.COLUMNS, null, null, null, null, null );

		ArrayList<FileMetaData> result = new ArrayList<FileMetaData>();
		try {
			while ( c.moveToNext() )
				result.add( FileMetaData.fromCursor( c ) );
		} finally {
			c.close();
		}

		// The table is emptied whether or not the caller goes on to delete the files.
		db.delete( table, null, null );
		return result;
	}

	/**
	 * Store metadata for an image
	 */
	public void saveEntry( FileMetaData entry ) {
		m_database.saveMeta( entry, MetaDataDatabase.FileTable.ImageFile );
	}

	/**
	 * Find metadata about a specific image in the database
	 *
	 * @param urlPrefix The key to search for
	 * @return The metadata, or null if it could not be found
	 */
	public FileMetaData findEntry( String urlPrefix ) {
		return m_database.findByUrlPrefix( urlPrefix, MetaDataDatabase.FileTable.ImageFile );
	}
}
