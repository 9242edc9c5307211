/*
 * Caches downloaded images on disk through SharedPersistentStorage and keeps their metadata in an
 * ImageDatabase, filling in RemoteFileLoader's hooks for lookup, saving and ETag checks. One
 * lazily created instance purges expired files when it is built, and markLoadFinished turns a
 * cached entry back into a Bitmap.
 */
package image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.core.AppLog;

import app.remotefile.FileMetaData;
import app.remotefile.RemoteFileLoader;

import atws.shared.persistent.SharedPersistentStorage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ImageLoader extends RemoteFileLoader {
	private static ImageLoader m_instance = null;
	private final ImageDatabase m_imageDatabase;

	private ImageLoader() {
		super( "ImageLoader", 2 );
		m_imageDatabase = new ImageDatabase();
		// Runs only inside the constructor, so expired images are purged once, when getInstance
		// first builds the loader.
		deleteStaleFiles();
	}

	public static ImageLoader getInstance() {
		if ( m_instance == null ) {
			m_instance = new ImageLoader();
		}
		return m_instance;
	}

	public Bitmap markLoadFinished( String url ) {
		FileMetaData meta = findMeta( url, null );
		Bitmap bitmap = null;
		if ( meta != null ) {
			try {
				byte [] bytes = SharedPersistentStorage.getInstance().loadCachedImage( meta.getFileName() );
				bitmap = BitmapFactory.decodeByteArray( bytes, 0, bytes.length );
			} catch ( Exception e1 ) {
				try ( InputStream in = getContext().getAssets().open( meta.getFileName() ) ) {
					bitmap = BitmapFactory.decodeStream( in );
				} catch ( IOException e2 ) { }
			}
		}
		return bitmap;
	}

	@Override
	protected FileMetaData findMeta( String url, String key /* not used */ ) {
		return m_imageDatabase.findEntry( url );
	}

	private void deleteStaleFiles() {
		ArrayList<FileMetaData> deleteList = m_imageDatabase.getExpiredEntries();
		for ( FileMetaData f : deleteList )
			try {
				SharedPersistentStorage.getInstance().deleteCachedImage( f.getFileName() );
			} catch ( Exception e ) {
				AppLog.logAlert( "Couldn't delete file: " + f.getUrl() );
			}
	}

	@Override protected boolean saveFile( String url, String fileName, String etag, byte[] data_ ) {
		boolean stored = true;
		try {
			// The bytes are written before the metadata, so a storage failure leaves no database
			// entry pointing at a file that was never saved.
			SharedPersistentStorage.getInstance().saveCachedImage( fileName, data_ );
			FileMetaData fileMetaData = new FileMetaData( url, etag, fileName, System.currentTimeMillis(), System.currentTimeMillis() );
			m_imageDatabase.saveEntry( fileMetaData );
		} catch ( Exception e ) {
			AppLog.logAlert( e.getMessage() );
			AppLog.logAlert( "Couldn't cache image: " + fileName );
			stored = false;
		}
		return stored;
	}

	@Override protected void storeMeta( FileMetaData meta ) {
		meta.setEtagCheckDate( System.currentTimeMillis() );
		m_imageDatabase.saveEntry( meta );
	}

	@Override protected boolean needsEtagCheck( FileMetaData meta ) {
		long lastEtagCheck = meta.getEtagCheckDate();
		// This is 86,400,000 ms, so a check made 25 hours ago returns true and one made 23 hours
		// ago returns false.
		final long oneDay = 1000 * 60 * 60 * 24;
		return System.currentTimeMillis() - oneDay > lastEtagCheck;
	}

	public void removeFromCache( String url ) {
		super.requestFile( url, fileName( url ) );
	}

	private String fileName( String url ) {
		// Keeps the text after the last slash: "img/logos/a.png" gives "a.png", and with no slash
		// lastIndexOf is -1, so the whole URL is used.
		return url.substring( url.lastIndexOf( "/" ) + 1 );
	}

	/**
	 *  Removes all files from cache.
	 */
	public void clearAll() {
		// getAllEntries empties the metadata table before any file is deleted, so a file that
		// fails to delete is only logged and no longer tracked.
		ArrayList<FileMetaData> deleteList = m_imageDatabase.getAllEntries();
		for ( FileMetaData f : deleteList )
			try {
				SharedPersistentStorage.getInstance().deleteCachedImage( f.getFileName() );
			} catch ( Exception e ) {
				AppLog.logAlert( "Couldn't delete file: " + f.getUrl() );
			}
	}
}
