/*
 * Pixel size with value equality, so separately built sizes compare and hash by width and height
 * alone.
 */
package com.lanlazo.misnap.camera;

/**
 * Width and height of a camera preview or picture, in pixels.
 */
public final class CameraSize {

    public final int width;
    public final int height;

    public CameraSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof CameraSize)) {
            return false;
        }
        final CameraSize other = (CameraSize) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // E.g. 1920x1080 hashes to 1920 * 31 + 1080 = 60600; equal sizes share a hash.
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
