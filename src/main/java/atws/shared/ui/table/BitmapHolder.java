/*
 * Holds a bitmap and an error text for one key, and answers the callback's accepts check by
 * comparing ids with that key.
 */
package atws.shared.ui.table;

import android.graphics.Bitmap;

import ar.valsarex.Callback;
import app.core.AppLog;

public class BitmapHolder implements Callback {

	private final String key;

	private Bitmap bitmap;
	private String error;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmapAndError(Bitmap b, String err) {
		bitmap = b;
		error = err;
	}

	public BitmapHolder(String logo) {
		key = logo;
	}

	public BitmapHolder(BitmapHolder bmh) {
		key = bmh.key;
		bitmap = bmh.bitmap;
		error = bmh.error;
	}

	@Override
	public boolean accepts(Object id) {
		return AppLog.isEqual(id, key);
	}

	@Override
	public void reset() {
		// Frees the bitmap's pixels but keeps the reference; setBitmapAndError replaces it.
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	@Override
	public String getKey() {
		// Debug form that adds the bitmap and the error; getLabel gives the bare key.
		return key + " img=" + bitmap + " err " + error;
	}

	@Override
	public String getLabel() {
		return key;
	}

}
