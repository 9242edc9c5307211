// Stand-in for com.lanlazo.misnap.storage.CameraInfoCacher (the camera SDK, not served), with the members that the
// project's camera files call: per-camera flags kept in SharedPreferences.
package com.lanlazo.misnap.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class CameraInfoCacher {

    private final SharedPreferences m_prefs;
    private final int m_cameraIndex;

    public CameraInfoCacher(Context context, int cameraIndex) {
        m_prefs = context.getSharedPreferences("CameraInfoCacher", Context.MODE_PRIVATE);
        m_cameraIndex = cameraIndex;
    }

    public void setPreviewSizeCalculated(boolean calculated) {
        putBoolean("PreviewSizeCalculated", calculated);
    }

    public void setPictureSizeCalculated(boolean calculated) {
        putBoolean("PictureSizeCalculated", calculated);
    }

    public void setResolutionCalculated(boolean calculated) {
        putBoolean("ResolutionCalculated", calculated);
    }

    private void putBoolean(String name, boolean value) {
        m_prefs.edit().putBoolean(name + "_" + m_cameraIndex, value).apply();
    }
}
