// Stand-in for com.lanlazo.imaging.BitmapEncoder (the camera SDK's imaging library, not served), with the members
// that the project's camera files call.
package com.lanlazo.imaging;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapEncoder {

    /**
     * The bitmap as JPEG at the given quality (0-100).
     */
    public static byte[] compress(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }
}
