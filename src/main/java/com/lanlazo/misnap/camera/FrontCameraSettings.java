/*
 * Supplies fixed values for the front-facing lens. CameraController.prepare opens the first camera
 * whose facing matches getFacing, and each size call builds a new CameraSize.
 */
package com.lanlazo.misnap.camera;

import android.hardware.Camera;

/**
 * Settings for the front camera.
 */
public final class FrontCameraSettings implements CameraSettings {

    @Override
    public final int getFacing() {
        return Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public final CameraSize getPreviewSize() {
        return new CameraSize(1280, 720);
    }

    @Override
    public final CameraSize getPictureSize() {
        return new CameraSize(640, 480);
    }

    @Override
    public final boolean useAutoFocus() {
        return true;
    }

    @Override
    public final boolean useFlash() {
        return false;
    }

    @Override
    public final float getZoomStep() {
        return 0.12f;
    }
}
