/*
 * Wraps the Android Camera API behind CameraInterface. prepare reads UseFrontCamera from the
 * parameter manager, picks the back or front settings, opens the first camera whose facing
 * matches, and records its id with Utils. Most other methods forward to that opened Camera, so
 * they need prepare to have succeeded first. The class registers itself as the picture and preview
 * callback and hands each byte array to the listener most recently passed to takePicture or
 * setPreviewListener. The volatile isCameraOpen flag guards prepare, release and getParameters.
 */
package com.lanlazo.misnap.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.lanlazo.misnap.params.CameraParamMgr;
import com.lanlazo.misnap.utils.Utils;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;

/**
 * Controls access to the Camera.
 */
public final class CameraController
        implements Camera.PictureCallback, Camera.PreviewCallback, CameraInterface {

    private static final String TAG = CameraAssetLoader.class.getName();
    /**
     * Built from the Android context in the constructor; prepare reads its androidContext to query
     * the package manager.
     */
    CameraContext context;
    private CameraSettings settings;
    private Camera camera;
    private PictureListener pictureListener;
    private PreviewListener previewListener;
    /**
     * Stays -1 until prepare opens a camera, so getCameraId returns -1 before then.
     */
    private int cameraId = -1;
    private volatile boolean isCameraOpen = false;
    private CameraParamMgr paramMgr;


    /**
     * Creates a CameraController; the camera is chosen in {@link #prepare()} based on the integer param "UseFrontCamera".
     *
     * @param paramMgr the camera parameter manager
     */
    public CameraController(final Context context, final CameraParamMgr paramMgr) {
        this.paramMgr = paramMgr;
        this.context = new CameraContext(context);
    }


    /**
     * Prepare the camera.
     */
    @Override
    public final void prepare()
            throws Exception {
        // Returning early keeps the current camera and settings, so repeated prepare calls do not
        // reopen the camera.
        if (isCameraOpen) {
            return;
        }

        // Default back camera, otherwise grab the front one
        settings = (paramMgr.getUseFrontCamera() == 0) ? new BackCameraSettings() : new FrontCameraSettings();
        // The camera feature check runs after settings is chosen, so settings is already set even
        // when this throws.
        if (!context.androidContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            throw new Exception("MiSnap: Camera Hardware does not exist");
        }

        // A camera kept from an earlier run, for example one left set after release, is released
        // and cleared before reopening.
        if (camera != null) {
            camera.release();
            camera = null;
            isCameraOpen = false;
        }

        // Camera indices are scanned in order, and the loop stops at the first index that both
        // matches the facing and opens. For example, with a back camera at 0, a front camera at 1
        // and a nonzero UseFrontCamera, it opens index 1.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == settings.getFacing()) {
                try {
                    camera = Camera.open(i);
                    cameraId = i;
                    Utils.setCameraId(cameraId);
                    isCameraOpen = true;
                    break;
                } catch (Exception e) {
                    // Releases a camera that opened before a later step in the try block threw, so
                    // the loop can try the next matching index.
                    if (camera != null) {
                        camera.release();
                        camera = null;
                        isCameraOpen = false;
                    }
                }
            }
        }
        // Null here means that no camera had the wanted facing, or that every matching open
        // failed.
        if (camera == null) {
            throw new Exception("MiSnap: Trouble starting native Camera");
        }
    }

    @Override
    public final void setDisplayOrientation(final int degrees) {
        // Like the other forwarding methods, this needs a successful prepare, because camera is
        // null before it.
        camera.setDisplayOrientation(degrees);
    }

    @Override
    public final void autoFocus(final Camera.AutoFocusCallback autoFocusCallback) {
        camera.autoFocus(autoFocusCallback);
    }

    @Override
    public final void setPreviewDisplay(final SurfaceHolder surfaceHolder)
            throws IOException {
        camera.setPreviewDisplay(surfaceHolder);
    }

    @Override
    public final void applyParameters(final CameraParameterSet parameterSet) {
        // The current parameters are read, edited and written back in one setParameters call, so
        // any value the set leaves out keeps the device's setting.
        final Camera.Parameters cameraParameters = camera.getParameters();
        cameraParameters.setPreviewSize(parameterSet.previewSize.width, parameterSet.previewSize.height);
        cameraParameters.setPictureSize(parameterSet.pictureSize.width, parameterSet.pictureSize.height);
        cameraParameters.setPreviewFormat(parameterSet.previewFormat);
        cameraParameters.setPictureFormat(parameterSet.pictureFormat);
        cameraParameters.setJpegQuality(parameterSet.jpegQuality);
        if (parameterSet.flashMode != null) {
            cameraParameters.setFlashMode(parameterSet.flashMode);
        }
        if (parameterSet.focusMode != null) {
            cameraParameters.setFocusMode(parameterSet.focusMode);
        }
        // Integer.MIN_VALUE means no rotation is given, just as a null flash or focus mode leaves
        // the current mode in place.
        if (parameterSet.rotation != Integer.MIN_VALUE) {
            cameraParameters.setRotation(parameterSet.rotation);
        }

        // Each extra key is sent as an int. A key whose value cannot be read as an int is skipped
        // with a printed stack trace, and the remaining keys are still applied.
        final Iterator<String> paramNames = parameterSet.extraParameters.keys();
        while (paramNames.hasNext()) {
            final String paramName = paramNames.next();
            try {
                cameraParameters.set(paramName, parameterSet.extraParameters.getInt(paramName));
            } catch (JSONException ignored) {
                ignored.printStackTrace();
            }
        }

        camera.setParameters(cameraParameters);
    }

    @Override
    public final void takePicture(final PictureListener listener) {
        pictureListener = listener;
        // Only the JPEG callback is registered (shutter, raw and postview are null), so the
        // listener receives JPEG bytes through onPictureTaken.
        camera.takePicture(null, null, null, this);
    }

    @Override
    public final void setPreviewListener(final PreviewListener listener) {
        // A null listener unregisters the camera callback but leaves the old previewListener field
        // in place.
        if (listener == null) {
            camera.setPreviewCallback(null);
        } else {
            previewListener = listener;
            camera.setPreviewCallback(this);
        }
    }

    @Override
    public final int getCameraId() {
        return cameraId;
    }

    @Override
    public final void cancelAutoFocus() {
        camera.cancelAutoFocus();
    }

    @Override
    public final void startPreview() {
        camera.startPreview();
    }

    @Override
    public final void stopPreview() {
        camera.stopPreview();
    }

    @Override
    public final void release() {
        // The camera reference is kept after release; the next prepare finds it non-null, releases
        // it and clears it before reopening.
        if (camera != null && isCameraOpen) camera.release();
        isCameraOpen = false;
    }

    @Override
    public final CameraParameterSet getParameters() {
        // Returns null when the camera is closed or when reading its parameters throws a
        // RuntimeException.
        if (isCameraOpen) {
            try {
                return new CameraParameterSet(camera.getParameters());
            } catch (RuntimeException ignored) {
                ignored.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public final CameraSettings getSettings() {
        return settings;
    }

    @Override
    public final boolean isOpen() {
        return isCameraOpen;
    }

    @Override
    public final void onPictureTaken(final byte[] data, final Camera camera) {
        // The parameter shadows the field; the listener is called only when the callback supplies
        // a camera.
        if (camera != null) {
            pictureListener.onPictureData(data);
        }
    }

    @Override
    public final void onPreviewFrame(final byte[] data, final Camera camera) {
        if (camera != null) {
            previewListener.onFrame(data);
        }
    }

}
