// Stand-in for com.lanlazo.misnap.utils.Utils (the camera SDK, not served), with the members that the project's
// camera files call.
package com.lanlazo.misnap.utils;

public class Utils {

    private static volatile int s_cameraId = -1;

    /**
     * Keeps the id of the camera in use.
     */
    public static void setCameraId(int cameraId) {
        s_cameraId = cameraId;
    }
}
