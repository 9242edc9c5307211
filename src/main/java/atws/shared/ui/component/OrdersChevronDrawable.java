/*
 * Draws the orders toolbar icon tinted gray, with a small gray chevron above it that points up or
 * down. Each setBounds call caches the bounds, and at draw time both parts are placed from them:
 * the chevron in a thin strip at the top and the icon across most of the rest. Alpha and color
 * filter calls are passed on to both parts.
 */
package atws.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import atws.shared.localization.AppResources;

public class OrdersChevronDrawable extends Drawable {
    private Drawable icon;
    private ChevronDrawable chevron;

    private boolean pointDown = false;
    private int top;
    private int left;
    private int width;
    private int height;

    private final int color = AppResources.getColor(AppResources.ColorIds.GRAY);

    /**
     * 0 is PixelFormat.UNKNOWN, so the drawable claims no particular opacity.
     */
    @Override
    public int getOpacity() {
        return 0;
    }

    public OrdersChevronDrawable() {
        init();
    }

    private void init() {
        icon = AppResources.getDrawable(AppResources.DrawableIds.tws_toolbar_orders);
        // mutate gives this icon its own state, so the gray filter does not tint other users of
        // the same drawable resource.
        icon.mutate();
        icon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

        chevron = new ChevronDrawable();
        chevron.setThickness(AppResources.getDimensionPixels(AppResources.DimenIds.preview_chevron_thickness));
        chevron.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        drawIcon(canvas);
        drawChevron(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        icon.setAlpha(alpha);
        chevron.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        icon.setColorFilter(colorFilter);
        chevron.setColorFilter(colorFilter);
    }

    private void drawChevron(Canvas canvas) {
        final int offsetX = left + width / 2;
        final int offsetY = top + height / 16;

        // The chevron box is centered on the offsets, so it follows left and top. For example,
        // width 48 and height 32 with left and top 0
        // give a chevron box of (16,0)-(32,4).
        int l = offsetX - width / 6;
        int t = offsetY - height / 16;
        int r = offsetX + width / 6;
        int b = offsetY + height / 16;

        chevron.setDirection(pointDown ? ChevronDrawable.ChevronDirection.DOWN : ChevronDrawable.ChevronDirection.UP);
        chevron.setBounds(l, t, r, b);
        chevron.draw(canvas);
    }

    private void drawIcon(Canvas canvas) {
        final int offsetX = left + width / 2;
        // The icon box spans 5/6 of the width and 7/8 of the height, centered at 9/16 of the
        // height; for example, 48 by 32 at the origin gives (4,4)-(44,32), directly below the
        // chevron's strip.
        final int offsetY = top + height * 9 / 16;

        int l = offsetX - width * 5 / 12;
        int t = offsetY - height * 7 / 16;
        int r = offsetX + width * 5 / 12;
        int b = offsetY + height * 7 / 16;

        icon.setBounds(l, t, r, b);
        icon.draw(canvas);
    }

    /**
     * Takes effect on the next draw; this setter does not invalidate the drawable.
     */
    public void setPointDown(boolean pointDown) {
        this.pointDown = pointDown;
    }

    /**
     * The cache is updated after the base class has stored the bounds, so both setBounds forms
     * keep the cached fields in step.
     */
    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
        storeBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        storeBounds(left, top, right, bottom);
    }

    /**
     * Only the origin and size are kept, since the draw methods need nothing else.
     */
    private void storeBounds(int left, int top, int right, int bottom) {
        height = bottom - top;
        width = right - left;
        this.top = top;
        this.left = left;
    }
}
