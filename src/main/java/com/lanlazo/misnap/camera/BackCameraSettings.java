/*
 * Supplies fixed settings for the back-facing camera through CameraSettings: the same 1920 by 1080
 * size for preview and picture, with autofocus and flash both switched on.
 */
package com.lanlazo.misnap.camera;

import android.hardware.Camera;

/**
 * Settings for the back camera.
 */
public final class BackCameraSettings implements CameraSettings {

    @Override
    public final int getFacing() {
        return Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    public final CameraSize getPreviewSize() {
        // Each call builds a new CameraSize instead of returning a shared one.
        return new CameraSize(1920, 1080);
    }

    @Override
    public final CameraSize getPictureSize() {
        return new CameraSize(1920, 1080);
    }

    @Override
    public final boolean useAutoFocus() {
        return true;
    }

    @Override
    public final boolean useFlash() {
        return true;
    }

    @Override
    public final float getZoomStep() {
        return 0.12f;
    }
}
