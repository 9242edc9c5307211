/*
 * Holds what a camera supports next to the values to apply to it. The Parameters constructor
 * copies both from the camera, turning Camera.Size into CameraSize and null lists into empty ones;
 * the list constructor takes prepared lists and makes the first size of each current. The
 * supported lists are final, while the chosen values are public fields that callers set before
 * applying.
 */
package com.lanlazo.misnap.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a camera supports (sizes, flash and focus modes) together with the values to apply to it.
 */
public final class CameraParameterSet {

    public final List<CameraSize> supportedPreviewSizes;
    public final List<CameraSize> supportedPictureSizes;
    public final List<String> supportedFlashModes;
    public final List<String> supportedFocusModes;

    public CameraSize previewSize;
    public CameraSize pictureSize;
    /**
     * These defaults remain only with the list constructor, which also leaves flashMode and
     * focusMode null; the Parameters constructor overwrites them all.
     */
    public int previewFormat = ImageFormat.NV21;
    public int pictureFormat = ImageFormat.JPEG;
    public int jpegQuality = 100;
    public String flashMode;
    public String focusMode;
    /**
     * Integer.MIN_VALUE means no rotation is requested.
     */
    public int rotation = Integer.MIN_VALUE;
    /**
     * Further camera parameters by name, each applied as an int.
     */
    public final JSONObject extraParameters = new JSONObject();

    /**
     * Reads what the camera supports and its current values.
     */
    public CameraParameterSet(final Camera.Parameters parameters) {
        supportedPreviewSizes = toSizes(parameters.getSupportedPreviewSizes());
        supportedPictureSizes = toSizes(parameters.getSupportedPictureSizes());
        // Flash modes can come back null, for instance on a camera without flash; they become an
        // empty list instead.
        supportedFlashModes = emptyIfNull(parameters.getSupportedFlashModes());
        supportedFocusModes = emptyIfNull(parameters.getSupportedFocusModes());

        final Camera.Size preview = parameters.getPreviewSize();
        previewSize = preview != null ? new CameraSize(preview.width, preview.height) : null;
        final Camera.Size picture = parameters.getPictureSize();
        pictureSize = picture != null ? new CameraSize(picture.width, picture.height) : null;
        previewFormat = parameters.getPreviewFormat();
        pictureFormat = parameters.getPictureFormat();
        jpegQuality = parameters.getJpegQuality();
        flashMode = parameters.getFlashMode();
        focusMode = parameters.getFocusMode();
    }

    /**
     * A set with the given supported values; the first size of each list is the current one.
     */
    public CameraParameterSet(final List<CameraSize> previewSizes,
                              final List<CameraSize> pictureSizes,
                              final List<String> flashModes,
                              final List<String> focusModes) {
        // The lists are kept as given, not copied.
        supportedPreviewSizes = previewSizes;
        supportedPictureSizes = pictureSizes;
        supportedFlashModes = flashModes;
        supportedFocusModes = focusModes;
        // E.g. previewSizes [1920x1080, 1280x720] makes 1920x1080 current, and an empty list
        // leaves it null.
        previewSize = previewSizes.isEmpty() ? null : previewSizes.get(0);
        pictureSize = pictureSizes.isEmpty() ? null : pictureSizes.get(0);
    }

    /**
     * Always a new list with one CameraSize per Camera.Size in the same order, empty for null.
     */
    private static List<CameraSize> toSizes(final List<Camera.Size> sizes) {
        final List<CameraSize> result = new ArrayList<>();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                result.add(new CameraSize(size.width, size.height));
            }
        }
        return result;
    }

    private static List<String> emptyIfNull(final List<String> list) {
        // The empty list returned for null is immutable; adding to it throws
        // UnsupportedOperationException.
        return list != null ? list : Collections.<String>emptyList();
    }
}
