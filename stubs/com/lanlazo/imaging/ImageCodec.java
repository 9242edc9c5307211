// Stand-in for com.lanlazo.imaging.ImageCodec (the camera SDK's imaging library, not served), with the members
// that the project's camera files call.
package com.lanlazo.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageCodec {

    /**
     * The bitmap as JPEG at full quality.
     */
    public static byte[] encode(Bitmap bitmap) {
        return BitmapEncoder.compress(bitmap, 100);
    }

    /**
     * Decodes JPEG (or any format BitmapFactory reads); null when the data is not an image.
     */
    public static Bitmap decode(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
