package com.lanlazo.misnap.camera;

import android.content.Context;
import android.graphics.Canvas;

import com.lanlazo.misnap.events.ShutdownEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

/**
 * Provides functionality for reading image files from an Android asset directory as if they were
 * video frames.
 */
public final class ReplayImageCamera extends ImageCameraBase {

    protected String assetDir;
    protected int frameIndex;
    protected int frameCount;

    /**
     * @param assetDir         The asset directory holding the frame files.
     * @param sourceFormat     The source format: 100 for JPEG, 101 for YUV.
     * @param sourceKind       The source kind: 200 for a drawable, 201 for an asset.
     * @param useFrontCamera   Selects the camera info cacher entry to reset.
     * @param rotation         The Surface.ROTATION_* representing the rotation of the underlying Android device.
     * @param cameraContext    Used for the application context.
     */
    public ReplayImageCamera(Context cameraContext,
                             String assetDir,
                             int sourceFormat,
                             int sourceKind,
                             boolean useFrontCamera,
                             int rotation) {
        super(cameraContext, assetDir, sourceFormat, sourceKind, useFrontCamera, rotation);

        this.assetDir = assetDir;
        // Frame numbering starts at 1, matching asset names like frame_001.
        frameIndex = 1;
    }

    /**
     * Generate the filename of the appropriate frame.
     *
     * @param frameNumber the frame number to search for
     * @return the frame filename
     */
    private String findFrameAsset(int frameNumber, String extension) {
        // Numbers are zero-padded to three digits; above 999 the prefix grows and frame_1000 also
        // matches frame_100 lookups made earlier.
        String searchString = String.format("%03d", frameNumber);
        String assetName = null;
        try {
            final String[] files = context.getAssets().list(assetDir);
            // frameCount counts every file in the directory, including ones with other extensions.
            frameCount = files.length;
            for (String file : files) {
                // The first file matching the prefix and extension is used; directory order
                // decides between duplicates.
                if (file.startsWith("frame_" + searchString) && file.endsWith(extension)) {
                    assetName = assetDir + "/" + file;
                    break;
                }
            }
        } catch (IOException ignored) {
            ignored.printStackTrace();
        }
        return assetName;
    }

    /**
     * Posts each frame to the preview listener and the surface, then loads the next frame.
     */
    @Override
    public final void startPreview() {
        if (ready && previewListener != null) {
            // Frames are spread over about ten seconds: 20 files give 10000/20 = 500 ms per frame.
            int interval = 500;
            if (frameCount > 0) {
                interval = 10000 / frameCount;
            }
            final int frameDelay = interval;
            handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The loop stops, without rescheduling, once the surface
                                        // holder is cleared by release.
                                        if (previewListener != null && surfaceHolder != null) {
                                            previewListener.onFrame(jpegData);
                                            final Canvas canvas = surfaceHolder.lockCanvas();
                                            if (canvas != null) {
                                                canvas.drawBitmap(previewBitmap, 0, 0, null);
                                                surfaceHolder.unlockCanvasAndPost(canvas);
                                            }
                                            // The next frame is loaded after the current one is
                                            // shown, so frames are fetched one step ahead.
                                            loadSource();
                                            handler.postDelayed(this, frameDelay);
                                        }
                                    }
                                },
                    interval);
        }
    }

    @Override
    protected final boolean loadSource() {
        String extension = (sourceFormat == 101) ? "yuv" : "jpg";
        // frameIndex advances on every load, including the first from prepare, so frames are never
        // revisited.
        assetName = findFrameAsset(frameIndex++, extension);

        // When no frame is left a shutdown event is posted, and the base load then fails on the
        // null name.
        if (assetName == null) {
            // We've reached the end of the frame sequence and should exit.
            EventBus.getDefault().post(new ShutdownEvent(5, "RESULT_ERROR_REPLAY_FINISHED"));
        }

        return super.loadSource();
    }
}
