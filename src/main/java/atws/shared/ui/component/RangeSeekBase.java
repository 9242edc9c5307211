package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import atws.shared.localization.AppResources;

import java.math.BigDecimal;

/**
 * Widget that lets users select a minimum and maximum value on a given numerical range.
 * The range value types can be one of Long, Double, Integer, Float, Short, Byte or BigDecimal.<br>
 * Both thumbs can slide, but cannot cross each other.
 */
public class RangeSeekBase<T extends Number> extends ImageView {

    private final int thumbWidth = getResources().getDimensionPixelSize(AppResources.DimenIds.seek_thumb_width);
    /**
     * All thumb dimensions are fractions of the thumb width on a 95-unit grid. Example: a width of
     * 95px gives padding 58, spacing 37, height 78, track 19 and inset 41.
     */
    private final float thumbPadding = (58f * thumbWidth) / 95f;
    private final float thumbSpacing = thumbWidth - thumbPadding;
    private final float thumbHeight = (78f * thumbWidth) / 95f;
    private final float trackThickness = (19f * thumbWidth) / 95f;
    private final float trackInset = (41f * thumbWidth) / 95f;

    private final float thumbHalfHeight = 0.5f * thumbHeight;
    private final float thumbHalfWidth = 0.5f * thumbWidth;

    private static final int lightColor = Color.rgb(247, 247, 247);
    private static final int darkColor = Color.rgb(170, 170, 170);
    private static final int inactiveColor = Color.rgb(191, 191, 191);
    private static final int activeColor = Color.rgb(51, 181, 230);

    /**
     * Selection is kept in 0..1 with normalizedMin <= normalizedMax. The setters below clamp to
     * keep this.
     */
    private double normalizedMin = 0.f;
    private double normalizedMax = 1.f;

    private Thumb pressedThumb = null;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * On touch, this offset plus the scaled value from the position of the touch will form the thumb value
     */
    private float touchOffset;

    private float touchX;

    private int activePointerId = INVALID_POINTER_ID;

    private static final int INVALID_POINTER_ID = 255;

    private int touchSlop;

    private boolean dragging;

    /**
     * Constructor used when instantiating views in code
     */
    public RangeSeekBase(T minValue, T maxValue, T increment, Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(minValue, maxValue, increment);
    }

    private final void initialize(T minValue, T maxValue, T increment) {
        setFocusable(true);
        setFocusableInTouchMode(true);

        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        setRange(minValue, maxValue, increment);
    }

    /**
     * Sets the range of the seek bar and the increment between values.
     *
     * @param min       the minimum value of the range.
     * @param max       the maximum value of the range.
     * @param increment the increment between values, e.g. 0.1 or 0.5.
     */
    public void setRange(T min, T max, T increment) {
        this.increment = increment;
        this.minValue = min;
        this.maxValue = max;
        absMin = minValue.doubleValue();
        absMax = maxValue.doubleValue();
        // The result type follows minValue only; max and increment are read as doubles. An
        // unsupported Number subclass throws here.
        numberType = NumberType.typeOf(minValue);
    }

    /**
     * Returns the selected minimum value.
     */
    public T getSelectedMinValue() {
        return valueFromNormalized(normalizedMin);
    }

    /**
     * Returns the selected maximum value.
     */
    public T getSelectedMaxValue() {
        return valueFromNormalized(normalizedMax);
    }

    /**
     * If this property is set to true, listener will be notified when thumb is moved (by the user). By default,
     * notifyWhileDragging = false and the listener is notified only when a thumb is pressed, released or the touch
     * is cancelled.
     */
    public void setNotifyWhileDragging(boolean flag) {
        notifyWhileDragging = flag;
    }

    /**
     * Sets listener that should be executed when pressed thumb value is changed
     */
    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Set the selected minimum value.
     */
    public void setSelectedMinValue(T value) {
        // A zero-width range cannot be normalized, so min is pinned to the left end.
        if ((double) 0 == (absMax - absMin)) {
            setNormalizedMinValue(0);
        } else {
            setNormalizedMinValue(normalize(value));
        }
    }

    /**
     * Set the selected maximum value.
     */
    public void setSelectedMaxValue(T value) {
        // A zero-width range cannot be normalized, so max is pinned to the right end.
        if ((double) 0 == (absMax - absMin)) {
            setNormalizedMaxValue(1);
        } else {
            setNormalizedMaxValue(normalize(value));
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled())
            return false;

        int pointerIndex;

        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                // Remember where the motion event started
                activePointerId = ev.getPointerId(ev.getPointerCount() - 1);
                pointerIndex = ev.findPointerIndex(activePointerId);
                touchX = ev.getX(pointerIndex);

                pressedThumb = getThumbAt(touchX);

                // Only handle thumb presses.
                if (pressedThumb == null) {
                    touchOffset = 0;
                    // A touch that misses both thumbs goes to ImageView, and pressedThumb stays
                    // null, so later MOVE events are ignored.
                    return super.onTouchEvent(ev);
                }

                // calculate the offset between the touch and the normalized thumb position,
                // so that you can maintain the offset while dragging.
                float pressedThumbPos = getThumbPosition(pressedThumb);
                // Keeping this offset stops the thumb from jumping so its tip sits under the
                // finger when a drag starts.
                touchOffset = touchX - pressedThumbPos;

                setPressed(true);
                invalidate();
                startDrag();
                updateFromTouch(ev);
                // Stops scrolling parents from taking over the gesture once a thumb is being
                // dragged.
                requestParentNoIntercept();
                notifyValuesChanged();
                break;

            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    if (dragging)
                        updateFromTouch(ev);
                    else {
                        pointerIndex = ev.findPointerIndex(activePointerId);
                        float x = ev.getX(pointerIndex);
                        // Dragging starts only after the finger moves further than the system
                        // touch slop from the down position.
                        if (Math.abs(x - touchX) > touchSlop) {
                            setPressed(true);
                            invalidate();
                            startDrag();
                            updateFromTouch(ev);
                            requestParentNoIntercept();
                        }
                    }
                    if (notifyWhileDragging) {
                        notifyValuesChanged();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (dragging) {
                    updateFromTouch(ev);
                    stopDrag();
                    setPressed(false);
                } else {   // 点击时按线段计算
                    // A tap on a thumb with no drag still moves that thumb once, using the same
                    // offset as a drag.
                    startDrag();
                    updateFromTouch(ev);
                    stopDrag();
                }
                pressedThumb = null;
                invalidate();
                // The listener is always notified on release, even when notifyWhileDragging is
                // false.
                notifyValuesChanged();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                pointerIndex = ev.getPointerCount() - 1;
                touchX = ev.getX(pointerIndex);
                activePointerId = ev.getPointerId(pointerIndex);
                invalidate();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(ev);
                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    stopDrag();
                    setPressed(false);
                }
                pressedThumb = null;
                invalidate();
                notifyValuesChanged();
                break;
            default:
        }
        return true;
    }

    protected void notifyValuesChanged() {
        OnRangeSeekBarChangeListener<T> listener = this.listener;
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    private final void handlePointerUp(MotionEvent ev) {
        // Extracts the index of the pointer that went up from the packed action value.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);

        if (pointerId == activePointerId) {
            // If the tracked pointer lifts, tracking switches to the other of the first two
            // pointers.
            final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
            touchX = ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    private final void updateFromTouch(MotionEvent ev) {
        int pointerIndex = ev.findPointerIndex(activePointerId);
        float x = ev.getX(pointerIndex);
        double normalized = pixelToNormalized(x - touchOffset);
        if (Thumb.MIN.equals(pressedThumb)) {
            setNormalizedMinValue(normalized);
        } else if (Thumb.MAX.equals(pressedThumb)) {
            setNormalizedMaxValue(normalized);
        }
    }

    private void requestParentNoIntercept() {
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
    }

    void startDrag() {
        dragging = true;
    }

    void stopDrag() {
        dragging = false;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Default width of 100 applies only when the parent places no constraint. Height is the
        // thumb height plus 8px, capped by the parent.
        int width = 100;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = (int) (thumbHeight + 8);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float h = getHeight();
        float barTop = (h - trackThickness) / 2;
        float barBottom = (h + trackThickness) / 2;
        float roundness = (barBottom - barTop) / 2;

        // draw background
        RectF bgRect = new RectF(trackInset, barTop, getWidth() - trackInset, barBottom);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(inactiveColor);
        canvas.drawRoundRect(bgRect, roundness, roundness, paint);

        float minX = normalizedToPixel(normalizedMin);
        float maxX = normalizedToPixel(normalizedMax);

        // draw seek bar active range line
        RectF rect = new RectF(minX - roundness, barTop,
                maxX + roundness, barBottom);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(activeColor);
        canvas.drawRect(rect, paint);

        float centreY = h / 2.f;

        // draw min handle
        drawThumb(minX, Thumb.MIN, canvas, centreY);

        // draw max handle
        drawThumb(maxX, Thumb.MAX, canvas, centreY);
    }

    // Draws a thumb pointing at centreX, filled with a gradient while pressed, and outlines it
    private void drawThumb(float centreX, Thumb whichThumb, Canvas canvas, float centreY) {

        boolean selected = whichThumb.equals(pressedThumb);
        boolean left = whichThumb.equals(Thumb.MIN);

        // The MIN thumb is drawn to the left of its tip and the MAX thumb to the right, so both
        // sit outside the selected span. normalizedToPixel reserves one thumb width at each edge
        // for this.
        float pad1X = left ? centreX - thumbSpacing : centreX + thumbSpacing;
        float pad2X = left ? centreX - thumbWidth : centreX + thumbWidth;

        float topY = centreY - thumbHalfHeight;
        float bottomY = centreY + thumbHalfHeight;

        Path path = new Path();
        path.moveTo(centreX, centreY); // initial point
        path.lineTo(pad1X, topY); // diagonal line
        path.lineTo(pad2X, topY); // horizontal line
        path.lineTo(pad2X, bottomY); // vertical line
        path.lineTo(pad1X, bottomY); // horizontal line
        path.close();

        paint.setStyle(Paint.Style.FILL);
        if (selected) {
            // The gradient shader replaces the colour while set. It is cleared after the fill so
            // the outline uses a plain colour.
            Shader shader = new LinearGradient(0, topY, 0, bottomY, darkColor, lightColor, Shader.TileMode.MIRROR);
            paint.setShader(shader);
        } else {
            paint.setColor(Color.WHITE);
        }
        canvas.drawPath(path, paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(124, 124, 124));
        canvas.drawPath(path, paint);
    }

    /**
     * Returns the X position on seek bar of the pressed thumb or -1 if no thumb is pressed.
     */
    public float getSelectedThumbOffset() {
        if (pressedThumb == null)
            return -1;
        else {
            float offset = getThumbPosition(pressedThumb);
            boolean left = pressedThumb.equals(Thumb.MIN);
            // Points to the middle of the thumb's rectangular pad, spacing + padding/2 from the
            // tip. Example: a 95px thumb gives 37 + 29 = 66px.
            return offset + (left ? -(thumbSpacing + (thumbPadding / 2)) : (thumbSpacing + (thumbPadding / 2)));
        }
    }

    /**
     * Returns the value (min/max) of pressed thumb or null if no thumb is pressed.
     */
    public T getSelectedThumbValue() {
        if (Thumb.MIN.equals(pressedThumb)) {
            return getSelectedMinValue();
        } else if (Thumb.MAX.equals(pressedThumb)) {
            return getSelectedMaxValue();
        } else {
            return null;
        }
    }

    /**
     * Returns true if the min thumb is pressed, false if the max thumb is pressed, or null if none is pressed.
     */
    public Boolean getSelectedThumb() {
        if (Thumb.MIN.equals(pressedThumb)) {
            return true;
        } else if (Thumb.MAX.equals(pressedThumb)) {
            return false;
        } else {
            return null;
        }
    }

    /**
     * Saves the normalized thumb positions together with the superclass state.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMin);
        bundle.putDouble("MAX", normalizedMax);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        // Assumes the parcel is the Bundle written by onSaveInstanceState. Positions are restored
        // without clamping.
        final Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMin = bundle.getDouble("MIN");
        normalizedMax = bundle.getDouble("MAX");
    }

    /**
     * Decides which (if any) thumb is touched by the given x-coordinate.
     *
     * @param touchX The x-coordinate of a touch event in screen space.
     * @return The pressed thumb or null if none has been touched.
     */
    private Thumb getThumbAt(float touchX) {
        Thumb hitThumb = null;
        if (isTouchingThumb(touchX, Thumb.MIN)) {
            hitThumb = Thumb.MIN;
        } else if (isTouchingThumb(touchX, Thumb.MAX)) {
            hitThumb = Thumb.MAX;
        } else {
            boolean minNear = isNearThumb(touchX, Thumb.MIN);
            boolean maxNear = isNearThumb(touchX, Thumb.MAX);
            if (minNear && maxNear) {
                // When both thumbs are near, a touch in the right half picks MIN and one in the
                // left half picks MAX. This lets thumbs stacked at either end be pulled apart.
                hitThumb = (touchX / getWidth() > 0.5f) ? Thumb.MIN : Thumb.MAX;
            } else if (minNear) {
                hitThumb = Thumb.MIN;
            } else if (maxNear) {
                hitThumb = Thumb.MAX;
            }
        }
        return hitThumb;
    }

    /**
     * Decides if given x-coordinate in screen space needs to be interpreted as "within" the given thumb.
     *
     * @param touchX     The x-coordinate in screen space to check.
     * @param whichThumb The thumb to check.
     * @return true if x-coordinate is in thumb range, false otherwise.
     */
    private boolean isTouchingThumb(float touchX, Thumb whichThumb) {
        return isWithin(touchX, whichThumb, false);
    }

    private boolean isNearThumb(float touchX, Thumb whichThumb) {
        return isWithin(touchX, whichThumb, true);
    }

    private boolean isWithin(float touchX, Thumb whichThumb, boolean nearThumb) {
        // The hit centre lies half a thumb width outward from the tip. "Touching" allows half a
        // width either side; "near" allows a full width.
        float thumbPos = getThumbPosition(whichThumb) + (whichThumb.equals(Thumb.MIN) ? -thumbHalfWidth : thumbHalfWidth);
        return Math.abs(touchX - thumbPos) <= (nearThumb ? thumbWidth : thumbHalfWidth);
    }

    /**
     * Returns the screen space x-coordinate for the normalized thumb position.
     *
     * @param whichThumb the thumb whose position is returned
     * @return The x-coordinate in screen space that represents the thumb's normalized value.
     */
    protected float getThumbPosition(Thumb whichThumb) {
        double normalizedThumbValue = whichThumb.equals(Thumb.MIN) ? normalizedMin : normalizedMax;
        return normalizedToPixel(normalizedThumbValue);
    }

    /**
     * Sets normalized min value to value so that 0 <= value <= normalized max value <= 1. The View will get invalidated when
     * calling this method.
     *
     * @param value The new normalized min value to set.
     */
    public void setNormalizedMinValue(double value) {
        // Min is capped by the current max first, then clamped to 0..1.
        normalizedMin = Math.max(0, Math.min(1, Math.min(value, normalizedMax)));
        invalidate();
    }

    /**
     * Sets normalized max value to value so that 0 <= normalized min value <= value <= 1. The View will get invalidated when
     * calling this method.
     *
     * @param value The new normalized position to set.
     */
    public void setNormalizedMaxValue(double value) {
        // Max is raised to at least the current min first, then clamped to 0..1.
        normalizedMax = Math.max(0, Math.min(1, Math.max(value, normalizedMin)));
        invalidate();
    }

    // Always round values to the nearest increment
    private T valueFromNormalized(double normalized) {
        double value = absMin + (normalized * (absMax - absMin));
        // Rounding counts in multiples of increment from zero, not from absMin. Example: absMin
        // 0.3 with increment 0.5 yields 0.5 at normalized 0.
        double roundedValue = Math.round(value / increment.doubleValue()) * increment.doubleValue();
        return (T) numberType.toNumber(roundedValue);
    }

    private double normalize(T value) {
        if ((double) 0 == (absMax - absMin))
            return 0;
        return (value.doubleValue() - absMin) / (absMax - absMin);
    }

    private float normalizedToPixel(double normalized) {
        // One thumb width is reserved at each side for the outward-drawn thumbs. Example: width
        // 300 with thumb 40 maps 0..1 to x 40..260.
        double innerWidth = getWidth() - 2 * thumbWidth;
        return (float) (thumbWidth + (normalized * innerWidth));
    }

    private double pixelToNormalized(float pixel) {
        int screenWidth = getWidth();
        // A view no wider than one thumb maps every touch to 0.
        if (screenWidth <= thumbWidth)
            return 0;
        else
            return Math.min(1, Math.max(0, (pixel - thumbWidth) / (screenWidth - 2 * thumbWidth)));
    }

    private T minValue;
    private T maxValue;
    private T increment;
    private double absMin;
    private double absMax;
    private NumberType numberType;

    /**
     * Thumb constants (min and max)
     */
    private static enum Thumb {
        MIN, MAX
    }

    /**
     * Utility enumeration used to convert between Numbers and doubles.
     *
     */
    private enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        public static <E extends Number> NumberType typeOf(E number) {
            if (number instanceof Long) {
                return LONG;
            } else if (number instanceof Double) {
                return DOUBLE;
            } else if (number instanceof Integer) {
                return INTEGER;
            } else if (number instanceof Float) {
                return FLOAT;
            } else if (number instanceof Short) {
                return SHORT;
            } else if (number instanceof Byte) {
                return BYTE;
            } else if (number instanceof BigDecimal) {
                return BIG_DECIMAL;
            } else {
                throw new IllegalArgumentException("Number class '" + number.getClass().getName() + "' is not supported");
            }
        }

        public Number toNumber(double value) {
            switch (this) {
                case LONG:
                    // Integral types truncate toward zero, but the value was already rounded to an
                    // increment.
                    return new Long((long) value);
                case DOUBLE:
                    return value;
                case INTEGER:
                    return new Integer((int) value);
                case FLOAT:
                    return new Float(value);
                case SHORT:
                    return new Short((short) value);
                case BYTE:
                    return new Byte((byte) value);
                case BIG_DECIMAL:
                    // BigDecimal.valueOf uses the double's shortest decimal string form.
                    return BigDecimal.valueOf(value);
            }
            // Unreachable while every constant has a case; the compiler requires a return or
            // throw.
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    }

    /**
     * Callback listener interface to notify about rangeseekbar value changes.
     *
     */
    public static interface OnRangeSeekBarChangeListener<T extends Number> {

        public void onRangeSeekBarValuesChanged(RangeSeekBase<T> bar, T minValue, T maxValue);
    }
}
