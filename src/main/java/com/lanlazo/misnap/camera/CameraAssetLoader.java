package com.lanlazo.misnap.camera;

/**
 * Names the camera's asset loading in log lines; CameraController tags its log with this class.
 */
final class CameraAssetLoader {

    private CameraAssetLoader() {
    }
}
