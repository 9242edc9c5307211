package com.lanlazo.misnap.camera;

import android.content.Context;

/**
 * The Android context that the camera classes work in.
 */
final class CameraContext {

    final Context androidContext;

    CameraContext(final Context androidContext) {
        this.androidContext = androidContext;
    }
}
