package atws.shared.ui;

import android.view.ScaleGestureDetector;

/**
 * Pinch zoom in/out handling.
 */
public class PinchZoomListener implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * The subject pinch scale value multiplier.
     * Can be grater then 1.0 to multiply increase instrument scale or value between 0.0 and 1.0 to decrease scale.
     */
    private float scale = 1f;

    /**
     * The subject pinch focus point x if any.
     * Used for zooming accordingly.
     */
    private float focusX = -1;

    /**
     * The subject pinch focus point y if any.
     * Used for zooming accordingly.
     */
    private float focusY = -1;

    /**
     * Bounds for the accumulated scale; only onScale clamps to them, while setState and reset
     * store values without a clamp.
     */
    private final float maxScale;
    private final float minScale;

    public PinchZoomListener(float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
    }

    /**
     * @return The subject pinch scale value multiplier.
     * Can be grater then 1.0 to multiply increase instrument scale or value between 0.0 and 1.0 to decrease scale.
     */
    public float getScale() {
        return scale;
    }

    /**
     * The subject pinch focus point x if any.
     * Used for zooming accordingly.
     */
    public float getFocusX() {
        return focusX;
    }

    /**
     * The subject pinch focus point y if any.
     * Used for zooming accordingly.
     */
    public float getFocusY() {
        return focusY;
    }

    /**
     * Reset user zoom level.
     */
    public void reset() {
        scale = 1f;
        // Minus one on both axes means no focus point has been recorded yet.
        focusX = -1;
        focusY = -1;
    }

    /**
     * @see ScaleGestureDetector.OnScaleGestureListener#onScale(ScaleGestureDetector)
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (isZoomEnabled()) {
            applyDetector(detector, true);
            onPinchChange();
        }
        // Returning true even while zoom is disabled tells the detector the event was handled, so
        // it measures the next factor from this event.
        return true;
    }

    /**
     * @see ScaleGestureDetector.OnScaleGestureListener#onScaleBegin(ScaleGestureDetector)
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (isZoomEnabled()) {
            // On begin only the focus point is taken; the factor is not applied, so the first step
            // of a pinch does not change the scale.
            applyDetector(detector, false);
            onPinchStart();
            return true;
        } else {
            // Returning false makes the detector ignore the rest of this gesture, so neither
            // onScale nor onScaleEnd acts for it.
            return false;
        }
    }

    /**
     * @see ScaleGestureDetector.OnScaleGestureListener#onScaleEnd(ScaleGestureDetector)
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (isZoomEnabled()) {
            onPinchEnd();
        }
    }

    /**
     * Override in order to indicate zoom enabled state.
     *
     * @return by default zoom is enabled
     */
    protected boolean isZoomEnabled() {
        return true;
    }

    /**
     * Update zoom state according to the scale detector state.
     *
     * @param detector          detector
     * @param updateScaleFactor true when the scale factor should be updated as well as the focus point
     */
    private void applyDetector(ScaleGestureDetector detector, boolean updateScaleFactor) {
        if (updateScaleFactor) {
            // The detector factor is relative to the previous event, so the scale builds up as a
            // product: 1.0 times 1.1 times 1.1 gives 1.21.
            scale *= detector.getScaleFactor();
            // don't let the object get too small or too large.
            scale = Math.max(minScale, Math.min(scale, maxScale));
        }
        focusX = detector.getFocusX();
        focusY = detector.getFocusY();
    }

    /**
     * Apply state values.
     */
    public void setState(float scale, float focusX, float focusY) {
        // No clamp is applied here, so a restored scale can sit outside minScale and maxScale
        // until the next pinch step.
        this.scale = scale;
        this.focusX = focusX;
        this.focusY = focusY;
    }

    /**
     * Notifies listener that user pinch about to start.
     */
    public void onPinchStart() {
    }

    /**
     * Notifies listener that user zoom state has changed.
     */
    public void onPinchChange() {
    }

    /**
     * Notifies listener that user pinch has finished.
     */
    public void onPinchEnd() {
    }
}
