package atws.shared.fyi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.localization.AppResources;
import atws.shared.app.AppCallbacks;
import atws.shared.bulletin.BulletinHandler;
import atws.shared.connection.Providers;
import atws.shared.raltara.subscription.PushManager;
import atws.shared.util.UiUtils;
import app.core.AppLog;

/**
 * This class draws a button to display a FYI/Bulletin marker with unread notifications left.
 */
public class NotificationButton extends View {

    protected static FyiBadge getBadgeProvider() {
        return FyiBadge.getInstance();
    }

    /**
     * Returns null when no order manager exists. onMeasure and onDraw dereference the result
     * without checking it.
     */
    protected static BulletinHandler getUserSubscription() {
        BulletinHandler result = null;
        AppCallbacks loginSubscription = Providers.getAppFacade().getSettings();
        if (loginSubscription != null) {
            result = loginSubscription.getBulletinHandler();
        }
        return result;
    }

    // The Paint for drawing the image.
    private Paint paint;
    private Bitmap icon;
    private int normalColor;
    private int alertColor;
    private CounterBadgePainter badge;
    private Rect iconBounds;
    private Rect badgeBounds;
    private Rect textBounds;
    private boolean isDisconnected;
    private boolean isRaltaRaDisconnected;


    public NotificationButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public NotificationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public void setBadgeColor(int newColor) {
        if (paint != null) {
            paint.setColorFilter(new PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_ATOP));
            invalidate();
            requestLayout();
        }
    }


    private void initialize() {
        normalColor = UiUtils.getThemeColorForView(this, AppResources.ColorIds.bulletin_icon_color);
        alertColor = UiUtils.getThemeColorForView(this, AppResources.ColorIds.common_red_100);
        icon = BitmapFactory.decodeResource(getResources(), AppResources.DrawableIds.fyi);
        iconBounds = new Rect();
        iconBounds.set(0, 0, icon.getWidth(), icon.getHeight());

        paint = new Paint();
        paint.setAntiAlias(true);

        badge = new CounterBadgePainter(getScaledTextSize(AppResources.DimenIds.fyi_count_text_size));
        badge.setDimmed(isInEditMode());
        textBounds = new Rect();
        badgeBounds = new Rect();
        if (isInEditMode()) {
            // In edit mode a fixed count is forced so the badge has text to show in the layout
            // preview.
            getBadgeProvider().setOverride("9999", null);
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.debug("NotificationButton click");
                // handleClick returns false when the click was not consumed. The notifications
                // screen is then opened directly as a fallback.
                if (!Providers.getFyiController().isShowing()) {
                    AppLog.logAlert("NotificationButton was clicked, but INotificationProvider didn't processed it. It is unexpected.");
                    Activity activity = Providers.getCurrentActivity();
                    if (activity != null) {
                        Providers.getFyiController().showWithFlag(activity, true);
                    }
                }
            }
        });
    }

    /**
     * Edit-mode rendering has no app resource helper, so sizes come straight from the context
     * resources.
     */
    protected int getScaledTextSize(int dimenId) {
        return isInEditMode() ?
                getContext().getResources().getDimensionPixelSize(dimenId) :
                AppResources.getDimensionPixels(dimenId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Status is read again on every measure. The badge text is "AC" when push has active
        // subscriptions, "!" when the current config is unread, and otherwise the badge provider's
        // text.
        isDisconnected = !getUserSubscription().isCurrentRead();
        isRaltaRaDisconnected = !PushManager.getInstance().noActiveSubscriptions();
        if (isRaltaRaDisconnected) {
            badge.measureText(textBounds, "AC");
        } else if (isDisconnected) {
            badge.measureText(textBounds, "!");
        } else {
            String text = getBadgeProvider().getText();
            // With empty text, textBounds keeps the size from the previous measure.
            if (!isEmptyString(text))
                badge.measureText(textBounds, text);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width is 2/5 of the height plus 3/5 of the text width. For example, a height of 50 and a
        // text width of 20 give 20 + 12 = 32.
        int minWidth = Math.max( getMeasuredHeight() * 2 / 5 + textBounds.width() * 3 / 5, getSuggestedMinimumWidth());
        int minHeight = Math.max(getMeasuredHeight(), getSuggestedMinimumHeight());

        setMeasuredDimension(resolveSize(minWidth, widthMeasureSpec), resolveSize(minHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The icon fills a square whose side is 40% of the height, right-aligned inside the
        // padding and vertically centred between 30% and 70% of the height.
        badgeBounds.set(w - getPaddingRight() - (h * 4 / 10), h * 3 / 10, w - getPaddingRight(), h * 7 / 10);
    }

    public static boolean isEmptyString(String text) {
        return (text == null || text.length() == 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        isDisconnected = !getUserSubscription().isCurrentRead();
        isRaltaRaDisconnected = !PushManager.getInstance().noActiveSubscriptions();

        canvas.drawBitmap(icon, iconBounds, badgeBounds, paint);

        // The alert colour is used when push is active or the config is read. Otherwise the normal
        // colour is used.
        int color = isRaltaRaDisconnected || !isDisconnected ? alertColor : normalColor;
        badge.drawBadge(canvas, textBounds.height(), getPaddingLeft(), badgeBounds.top, color);
    }
}
