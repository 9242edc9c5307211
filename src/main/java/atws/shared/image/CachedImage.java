/*
 * Image that loads its bytes from encrypted persistence and decodes them into an Android Bitmap.
 * Decoding failures are logged and yield null. isValid uses that null to reject stored data that
 * is not a readable image.
 */
package atws.shared.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ad.images.AdImage;

import app.core.AppLog;

import atws.shared.connection.Providers;

public class CachedImage extends AdImage {

    private boolean allowCache;


    public CachedImage(String name, byte[] data, String mainType, long lifeTime) {
        super(name, data, mainType, lifeTime);
    }

    public Bitmap loadBitmap() {
        byte[] data = Providers.getPersistence().loadEncrypted(getName(), allowCache);
        return decodeBitmap(data);
    }

    public Bitmap decodeBitmap(byte[] data) {
        Bitmap bitmap = null;
        try {
            // decodeByteArray returns null for bytes it cannot decode; a thrown exception, e.g.
            // from null data, is logged and also gives null.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            AppLog.logWithFlag("Failed to decode image:" +
                            getName() + ", mime=" + getMimeType(),
                    true
            );
        }
        return bitmap;
    }

    @Override
    public boolean isValid() {
        // An image with no data yet still counts as valid when its name and mime type are set;
        // present data must decode.
        return AppLog.isNotEmpty(getName())
                && AppLog.isNotEmpty(getMimeType())
                && (getData() == null || decodeBitmap(getData()) != null);
    }
}
