package com.lanlazo.misnap.camera;

/**
 * A simple callback to be invoked when a preview frame is being acquired by the Camera.
 */
public interface PreviewListener {
    /**
     * Called when a preview frame has been acquired from the Camera.
     *
     * @param videoFrameData the frame captured
     */
    void onFrame(byte[] videoFrameData);
}
