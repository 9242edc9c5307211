/*
 * Clips the layout's own drawing and each child to a rectangle whose four corners can each be
 * rounded with their own radius. setCornerRadii stores the radii. draw and drawChild each build
 * the same path from the current width and height, clip the canvas to it before delegating, and
 * restore the canvas afterwards. When all radii are zero or below, no clipping is done.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class RoundFrameLayout extends FrameLayout {

    /**
     * Corner radii in pixels; a value of zero or below leaves that corner square.
     */
    private float cornerRadiusTopLeft;
    private float cornerRadiusTopRight;
    private float cornerRadiusBottomRight;
    private float cornerRadiusBottomLeft;

    public RoundFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Takes the radii clockwise from the top-left and only stores them; no redraw is requested, so
     * the new shape appears at the next draw.
     */
    public void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        cornerRadiusTopLeft = topLeft;
        cornerRadiusTopRight = topRight;
        cornerRadiusBottomRight = bottomRight;
        cornerRadiusBottomLeft = bottomLeft;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Any positive radius turns on clipping; otherwise the child draws unclipped.
        if (cornerRadiusTopLeft > 0.0f || cornerRadiusTopRight > 0.0f || cornerRadiusBottomRight > 0.0f || cornerRadiusBottomLeft > 0.0f) {
            // The save is matched by restore in finally, so the clip does not spill into later
            // drawing even if drawing throws.
            canvas.save();
            try {
                int h = getHeight();
                int w = getWidth();
                Path roundedPath = new Path();
                // The path starts at the middle of the left edge and runs clockwise. arcTo with
                // forceMoveTo false joins each arc to the previous point with a straight line. h /
                // 2 is integer division, so a height of 101 gives 50.
                roundedPath.moveTo(0f, h / 2);
                if (cornerRadiusTopLeft > 0.0f) {
                    // A radius r uses the oval from (0,0) to (2r,2r); starting at 180 degrees and
                    // sweeping 90 traces the top-left quarter. For example, r = 8 bends between
                    // (0,8) and (8,0).
                    roundedPath.arcTo(0f, 0f, cornerRadiusTopLeft * 2.0f, cornerRadiusTopLeft * 2.0f, -180, 90, false);
                } else {
                    roundedPath.lineTo(0f, 0f);
                }
                if (cornerRadiusTopRight > 0.0f) {
                    // Top-right quarter, from -90 degrees (top) sweeping to 0 (right side).
                    roundedPath.arcTo(w - cornerRadiusTopRight * 2.0f, 0f, w, cornerRadiusTopRight * 2.0f, -90, 90, false);
                } else {
                    roundedPath.lineTo(w, 0f);
                }
                if (cornerRadiusBottomRight > 0.0f) {
                    // Bottom-right quarter, from 0 degrees sweeping to 90 (bottom).
                    roundedPath.arcTo(
                            w - cornerRadiusBottomRight * 2,
                            h - cornerRadiusBottomRight * 2,
                            w, h, 0.0f, 90.0f, false
                    );
                } else {
                    roundedPath.lineTo(w, h);
                }
                if (cornerRadiusBottomLeft > 0.0f) {
                    // Bottom-left quarter, from 90 degrees sweeping to 180 (left side).
                    roundedPath.arcTo(
                            0f,
                            h - cornerRadiusBottomLeft * 2,
                            cornerRadiusBottomLeft * 2, h, 90, 90, false
                    );
                } else {
                    roundedPath.lineTo(0f, h);
                }
                // Returns to the start point so the outline is closed before clipping.
                roundedPath.lineTo(0f, h / 2);
                canvas.clipPath(roundedPath);
                return super.drawChild(canvas, child, drawingTime);
            } finally {
                canvas.restore();
            }
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public void draw(Canvas canvas) {
        // Builds the same path as drawChild, applied to the layout's own draw so its background
        // and foreground get the rounded corners too.
        if (cornerRadiusTopLeft > 0.0f || cornerRadiusTopRight > 0.0f || cornerRadiusBottomRight > 0.0f || cornerRadiusBottomLeft > 0.0f) {
            canvas.save();
            try {
                int h = getHeight();
                int w = getWidth();
                Path roundedPath = new Path();
                roundedPath.moveTo(0f, h / 2);
                if (cornerRadiusTopLeft > 0.0f) {
                    roundedPath.arcTo(0f, 0f, cornerRadiusTopLeft * 2.0f, cornerRadiusTopLeft * 2.0f, -180, 90, false);
                } else {
                    roundedPath.lineTo(0f, 0f);
                }
                if (cornerRadiusTopRight > 0.0f) {
                    roundedPath.arcTo(w - cornerRadiusTopRight * 2.0f, 0f, w, cornerRadiusTopRight * 2.0f, -90, 90, false);
                } else {
                    roundedPath.lineTo(w, 0f);
                }
                if (cornerRadiusBottomRight > 0.0f) {
                    roundedPath.arcTo(
                            w - cornerRadiusBottomRight * 2,
                            h - cornerRadiusBottomRight * 2,
                            w, h, 0.0f, 90.0f, false
                    );
                } else {
                    roundedPath.lineTo(w, h);
                }
                if (cornerRadiusBottomLeft > 0.0f) {
                    roundedPath.arcTo(
                            0f,
                            h - cornerRadiusBottomLeft * 2,
                            cornerRadiusBottomLeft * 2, h, 90, 90, false
                    );
                } else {
                    roundedPath.lineTo(0f, h);
                }
                roundedPath.lineTo(0f, h / 2);
                canvas.clipPath(roundedPath);
                super.draw(canvas);
                // The return inside try still runs finally, so the canvas is restored before
                // leaving.
                return;
            } finally {
                canvas.restore();
            }
        }
        super.draw(canvas);
    }
}
