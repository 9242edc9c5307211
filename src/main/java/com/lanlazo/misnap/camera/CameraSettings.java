package com.lanlazo.misnap.camera;

/**
 * Describes one camera's facing and capture preferences, implemented per facing.
 */
public interface CameraSettings {

    /**
     * Get the Camera.CameraInfo facing of the camera.
     */
    int getFacing();

    /**
     * Get the preferred CameraSize of the camera preview.
     */
    CameraSize getPreviewSize();

    /**
     * Get the preferred CameraSize of the still picture.
     */
    CameraSize getPictureSize();

    /**
     * Returns whether autoFocus should be used.
     */
    boolean useAutoFocus();

    /**
     * Returns whether flash should be used.
     */
    boolean useFlash();

    /**
     * Get the zoom step.
     */
    float getZoomStep();
}
