package com.lanlazo.misnap.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanlazo.imaging.AssetLoader;
import com.lanlazo.imaging.BitmapEncoder;
import com.lanlazo.imaging.ImageCodec;
import com.lanlazo.misnap.storage.CameraInfoCacher;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides functionality for reading an image from an Android resource or asset.
 */
public class ImageCameraBase implements CameraInterface {

    protected String assetName;
    protected Context context;
    protected boolean ready;
    /**
     * Unknown combinations of sourceFormat and sourceKind make loadSource return false, leaving
     * the instance not ready.
     */
    protected int sourceFormat; // 100 = JPEG, 101 = YUV
    protected int sourceKind; // 200 = drawable, 201 = asset
    protected boolean useFrontCamera;
    protected int rotation; // Surface.ROTATION_#
    protected byte[] jpegData;
    protected Bitmap previewBitmap;
    protected int width;
    protected int height;
    protected SurfaceHolder surfaceHolder;
    protected PreviewListener previewListener;
    protected Handler handler;

    /**
     * @param assetName        The resource name of either a drawable or an asset file.
     * @param sourceFormat     The source format: 100 for JPEG, 101 for YUV.
     * @param sourceKind       The source kind: 200 for a drawable, 201 for an asset.
     * @param useFrontCamera   Selects the camera info cacher entry to reset.
     * @param rotation         The Surface.ROTATION_* representing the rotation of the underlying Android device.
     */
    public ImageCameraBase(Context callerContext,
                           String assetName,
                           int sourceFormat,
                           int sourceKind,
                           boolean useFrontCamera,
                           int rotation) {
        this.assetName = assetName;
        this.sourceFormat = sourceFormat;
        this.sourceKind = sourceKind;
        this.useFrontCamera = useFrontCamera;
        this.rotation = rotation;

        // Keep only the application context, not the caller's context.
        this.context = callerContext.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        // Clear the cached camera info whenever a new ImageCameraBase is created.
        resetCameraInfo();
    }

    /**
     * Stores the bitmap's data, dimensions and display-sized preview, rotating it depending on {@link #rotation}.
     *
     * @param inputBitmap the bitmap to store.
     */
    private void storeBitmap(Bitmap inputBitmap) {
        // Under ROTATION_90 the stored JPEG is always portrait-shaped only for inputs that are
        // already portrait; a landscape input keeps landscape data and only its preview is turned.
        if (Surface.ROTATION_90 == rotation) {
            // A bitmap wider than it is tall keeps its data unrotated, but is rotated for display
            if (inputBitmap.getWidth() > inputBitmap.getHeight()) {
                // Encode the unrotated bitmap data
                jpegData = ImageCodec.encode(inputBitmap);
                // But rotate the bitmap, for on-screen display
                inputBitmap = rotate90(inputBitmap);
            } else {
                // Encode the rotated bitmap data
                jpegData = ImageCodec.encode(rotate90(inputBitmap));
            }

            // Switch the height to width (and vice versa)
            width = inputBitmap.getHeight();
            height = inputBitmap.getWidth();
        } else {
            width = inputBitmap.getWidth();
            height = inputBitmap.getHeight();

            // No rotation: encode the bitmap as it is
            jpegData = ImageCodec.encode(inputBitmap);
        }

        previewBitmap = scaleToDisplay(inputBitmap);
    }

    /**
     * Scales the bitmap's width and height to match the device's display size.
     *
     * @param inBitmap The bitmap to be scaled.
     * @return The scaled bitmap, sized to fill the entire display.
     */
    private Bitmap scaleToDisplay(Bitmap inBitmap) {
        // Get screen dimensions
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);

        // Scaling stretches to the display size without keeping the aspect ratio, and filtering is
        // on for smoother output.
        return Bitmap.createScaledBitmap(inBitmap, displaySize.x, displaySize.y, true);
    }

    /**
     * Rotates the inputBitmap 90 degrees counterclockwise.
     *
     * @param inputBitmap the Bitmap to be rotated
     * @return the rotated Bitmap
     */
    private static Bitmap rotate90(final Bitmap inputBitmap) {
        Matrix matrix = new Matrix();
        // A negative angle in Matrix.postRotate turns counterclockwise.
        matrix.postRotate(-90);
        return Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(), matrix, false);
    }

    /**
     * Clears the calculated flags of the cached camera info.
     */
    private void resetCameraInfo() {
        // The cacher index is 1 for the back camera and 0 for the front one, the inverse of
        // useFrontCamera.
        CameraInfoCacher cameraInfoCacher = new CameraInfoCacher(context, (!useFrontCamera) ? 1 : 0);

        cameraInfoCacher.setPreviewSizeCalculated(false);
        cameraInfoCacher.setPictureSizeCalculated(false);
        cameraInfoCacher.setResolutionCalculated(false);
    }

    @Override
    public final void prepare() {
        ready = loadSource();
    }

    @Override
    public final void setDisplayOrientation(final int degrees) {
        // Intentional no-op - irrelevant for images
    }

    @Override
    public final void autoFocus(final Camera.AutoFocusCallback autoFocusCallback) {
        // Focus is reported as succeeded at once, so callers waiting on focus continue without a
        // delay.
        autoFocusCallback.onAutoFocus(true, null);
    }

    @Override
    public final void setPreviewDisplay(final SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    @Override
    public final void applyParameters(final CameraParameterSet cameraParameterSet) {
        // Intentional no-op - we don't need to apply parameters for an image
    }

    @Override
    public final void takePicture(final PictureListener listener) {
        // The picture comes from the display-scaled preview at quality 50, not from the stored
        // jpegData.
        listener.onPictureData(BitmapEncoder.compress(previewBitmap, 50));
    }

    @Override
    public final void setPreviewListener(final PreviewListener previewListener) {
        this.previewListener = previewListener;
    }

    @Override
    public final int getCameraId() {
        // No real camera is used, so zero is returned.
        return 0;
    }

    @Override
    public final void cancelAutoFocus() {
    }

    @Override
    public void startPreview() {
        if (ready && previewListener != null) {
            // The first frame arrives 500 ms after startPreview, then one every 500 ms until
            // stopPreview clears the handler.
            handler.postDelayed(new Runnable() {
                final int DECODE_INTERVAL_MS = 500;

                @Override
                public void run() {
                    try {
                        // For YUV assets jpegData holds the raw NV21 bytes, so listeners receive
                        // the same format a real preview would give.
                        previewListener.onFrame(jpegData);
                        final Canvas canvas = surfaceHolder.lockCanvas();
                        if (canvas != null && previewBitmap != null) {
                            canvas.drawBitmap(previewBitmap, 0, 0, null);
                        }
                        // A null canvas is not unlocked; the NullPointerException catch keeps the
                        // loop rescheduling when the surface is gone.
                        if (canvas != null) {
                            surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    } catch (NullPointerException ignored) {
                        ignored.printStackTrace();
                    }
                    handler.postDelayed(this, DECODE_INTERVAL_MS);
                }
            }, 500);
        }
    }

    @Override
    public final void stopPreview() {
        // Removing every callback and message stops the repeating frame runnable along with
        // anything else posted here.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public final void release() {
        surfaceHolder = null;
        // The preview bitmap is recycled and not rebuilt, so prepare must run again before another
        // preview or takePicture.
        ready = false;
        if (previewBitmap != null) {
            previewBitmap.recycle();
        }
        resetCameraInfo();
    }

    @Override
    public final CameraParameterSet getParameters() {
        List<CameraSize> previewSizes = new ArrayList<>();
        List<CameraSize> pictureSizes = new ArrayList<>();
        List<String> flashModes = new ArrayList<>();
        List<String> focusModes = new ArrayList<>();

        previewSizes.add(new CameraSize(width, height));
        pictureSizes.add(new CameraSize(width, height));

        focusModes.add("auto");
        focusModes.add("continuous-video");
        focusModes.add("continuous-picture");
        focusModes.add("fixed");
        focusModes.add("infinity");
        flashModes.add("torch");

        return new CameraParameterSet(previewSizes, pictureSizes, flashModes, focusModes);
    }

    @Override
    public final CameraSettings getSettings() {
        return (useFrontCamera) ? new FrontCameraSettings() : new BackCameraSettings();
    }

    @Override
    public final boolean isOpen() {
        return ready;
    }

    /**
     * Loads either a drawable resource or an asset file, converts it into a bitmap, and adjusts the bitmap depending
     * on {@link #rotation}.
     *
     * @return True for success, false for failure.
     */
    protected boolean loadSource() {
        if (sourceKind == 201) {
            if (sourceFormat == 101) {
                jpegData = AssetLoader.readBytes(context, assetName);

                // Extract the image dimensions from the filename
                final int[] size;
                try {
                    String filename = assetName;
                    // The name must end in imgsize<width>x<height>.yuv, e.g.
                    // "doc_imgsize1280x720.yuv" gives 1280 by 720.
                    Pattern p = Pattern.compile(".*imgsize(\\d+)x(\\d+)\\.yuv");
                    Matcher m = p.matcher(filename);
                    if (m.matches()) {
                        int width = Integer.valueOf(m.group(1));
                        int height = Integer.valueOf(m.group(2));
                        size = new int[]{width, height};
                    } else {
                        throw new Exception("Your asset filename " + filename + " doesn't include " +
                                "\"imgsize<width>x<height>\" at the end of the filename.");
                    }
                } catch (Exception exception) {
                    // A bad filename is shown to the user as a toast and leaves the source not
                    // ready.
                    Toast.makeText(context, exception.getMessage(), Toast.LENGTH_LONG)
                            .show();
                    return false;
                }

                // The bytes are read as NV21 at the parsed size; a length that does not match the
                // size is not checked here.
                final YuvImage yuvImage = new YuvImage(jpegData,
                        ImageFormat.NV21,
                        size[0],
                        size[1],
                        null);

                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The whole frame is converted to JPEG at quality 100, only to build the preview
                // bitmap.
                yuvImage.compressToJpeg(new Rect(0, 0, size[0], size[1]), 100, baos);

                previewBitmap = ImageCodec.decode(baos.toByteArray());

                if (Surface.ROTATION_90 == rotation) {
                    previewBitmap = rotate90(previewBitmap);
                }

                // Width and height stay the unrotated source size even when the preview is
                // rotated, unlike the JPEG path.
                width = size[0];
                height = size[1];

                previewBitmap = scaleToDisplay(previewBitmap);

                return true;
            } else if (sourceFormat == 100) {
                storeBitmap(AssetLoader.readBitmap(context, assetName));
                return true;
            }
        } else if (sourceKind == 200 && sourceFormat == 100) {
            int drawableId = context.getResources().getIdentifier(assetName, "drawable", context.getPackageName());
            // getIdentifier returns 0 when no drawable has that name, which falls through to a
            // failed load.
            if (drawableId != 0) {
                storeBitmap(BitmapFactory.decodeResource(context.getResources(), drawableId));
                return true;
            }
        }
        return false;
    }

}
