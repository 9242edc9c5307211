/*
 * Declares the camera operations shared by CameraController, which drives a real device camera,
 * and ImageCameraBase, which serves stored images as frames.
 */
package com.lanlazo.misnap.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Common interface class for dealing with either an image replay camera or a real camera.
 */
public interface CameraInterface {
    void prepare()
            throws Exception;

    void setDisplayOrientation(int degrees);

    void autoFocus(Camera.AutoFocusCallback autoFocusCallback);

    void setPreviewDisplay(SurfaceHolder surfaceHolder)
            throws IOException;

    void applyParameters(CameraParameterSet cameraParameterSet);

    void takePicture(PictureListener pictureCallback);

    void setPreviewListener(PreviewListener previewCallback);

    int getCameraId();

    void cancelAutoFocus();

    void startPreview();

    void stopPreview();

    void release();

    /**
     * CameraController returns null here when the camera is closed or its parameters cannot be
     * read.
     */
    CameraParameterSet getParameters();

    CameraSettings getSettings();

    boolean isOpen();
}
