package com.lanlazo.misnap.camera;

/**
 * A simple callback to be invoked when a still picture is taken by the Camera.
 */
public interface PictureListener {
    /**
     * Called when a still picture has been captured and is ready for consumers.
     *
     * @param pictureData the captured still picture
     */
    void onPictureData(byte[] pictureData);
}
