// Stand-in for com.lanlazo.imaging.AssetLoader (the camera SDK's imaging library, not served), with the members
// that the project's camera files call.
package com.lanlazo.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetLoader {

    /**
     * Reads the whole asset; null when it can't be read.
     */
    public static byte[] readBytes(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes the asset as an image; null when it can't be read or decoded.
     */
    public static Bitmap readBitmap(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
