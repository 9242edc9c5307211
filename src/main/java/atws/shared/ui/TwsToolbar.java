/*
 * Lays out an Android toolbar whose children are sorted by the role in their
 * TwsToolbar.LayoutParams: one navigation icon at the left, a title after it, notification,
 * privacy toggle and search icons at the right (search follows the title in MINI mode), and tool
 * views packed from the right edge. Styled attributes decide which default pinned views are
 * created when no child claims that role. Each measure pass drops the cached view references,
 * rescans the children, adds missing defaults and records duplicates of single roles so the next
 * layout removes them. Measuring fills the width in a fixed order, leaving the title whatever is
 * left, and layout then shrinks a shared content rectangle from both sides.
 */
package atws.shared.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppLog;

import app.control.Control;

import atws.shared.localization.AppResources;
import atws.shared.app.AppCallbacks;
import atws.shared.app.InNutshellFyiHandler;
import atws.shared.connection.Providers;
import atws.shared.fyi.FyiBadge;
import atws.shared.fyi.NotificationButton;
import atws.shared.raltara.subscription.PushManager;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.UiUtils;

import text.TextTemplates;

import java.util.ArrayList;

/**
 * Toolbar layout with pinned views for navigation, title, notification, search and privacy toggle
 * plus any number of tool views.
 */
public class TwsToolbar extends ViewGroup {

    /**
     * Ordinal order matters: the styled attribute is turned into a constant by index, so the
     * default value 1 selects HAMBURGER.
     */
    public static enum NavigationType {
        NONE, HAMBURGER, BACK, CLOSE
    }

    /**
     * NORMAL puts a full-size search icon at the right; MINI puts a small square icon right after
     * the title. Read by ordinal, with 0 (NONE) as the default.
     */
    public static enum SearchMode {
        NONE, NORMAL, MINI;
    }

    /**
     * Tool-role children, collected by ensureViews from the last child down, so the first entry is
     * the child added last and it is placed at the far right.
     */
    private ArrayList<View> toolViews = new ArrayList<>(2);
    /**
     * Child indexes of surplus views for a single role, stored in descending order because
     * ensureViews walks the children backwards; onLayout removes them and clears the list.
     */
    private ArrayList<Integer> extraViewIndexes = new ArrayList<>(0);

    private View navigationView;
    private View titleView;
    private View notificationView;
    private View searchView;
    private View privacyModeToggleView;

    /**
     * Working rectangle for onLayout: starts at the padded size, and each placed view moves its
     * left or right edge inward by the view's width plus margins.
     */
    private final Rect contentBounds = new Rect();
    /**
     * Scratch rectangles reused by every child placement so layout allocates nothing: childBounds
     * is the slot a view may use, and outBounds is where Gravity puts it inside that slot.
     */
    private final Rect childBounds = new Rect();
    private final Rect outBounds = new Rect();

    /**
     * Cleared by createNavigationView; while still true, updateNavigationType rebuilds the
     * navigation view instead of only swapping its icon.
     */
    private boolean navigationViewPending = true; // navigation view has not been created yet

    private NavigationType navigationType;
    private boolean showTitle, showNotification;
    private SearchMode searchMode;
    private boolean privacyMode;

    /**
     * Both may stay null, in which case no tint or text color is applied and the style's own
     * colors show.
     */
    private Integer colorDefault, tintColor;

    /**
     * Running totals for one onMeasure pass: usedWidth is passed as the width already used, so
     * each later child gets less room. usedHeight stays 0, so every child is measured against the
     * full height.
     */
    private int usedWidth, usedHeight, maxChildHeight;

    public TwsToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public TwsToolbar.SearchMode getSearchMode() {
        return searchMode;
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray array = context.getTheme().obtainStyledAttributes(attrs, AppResources.FormattedTextAttrs.TwsToolbar, defStyleAttr, 0);
        try {
            // The attribute is an index into NavigationType, so the default 1 gives HAMBURGER; an
            // out-of-range value would throw here before recycle runs in finally.
            navigationType = NavigationType.values()[array.getInt(AppResources.FormattedTextAttrs.TwsToolbar_navigation_default_drawable, 1)];
            showTitle = array.getBoolean(AppResources.FormattedTextAttrs.TwsToolbar_title_default, true);
            showNotification = array.getBoolean(AppResources.FormattedTextAttrs.TwsToolbar_notification_default, false);
            searchMode = SearchMode.values()[array.getInt(AppResources.FormattedTextAttrs.TwsToolbar_search_default, 0)];
            privacyMode = array.getBoolean(AppResources.FormattedTextAttrs.TwsToolbar_privacymode_default, false);

            // hasValue guards the read, so the GREEN fallback is never what gets stored;
            // colorDefault stays null when the attribute is absent.
            if (array.hasValue(AppResources.FormattedTextAttrs.TwsToolbar_titleTextColor)) {
                colorDefault = array.getColor(AppResources.FormattedTextAttrs.TwsToolbar_titleTextColor, Color.GREEN);
            }
            if (array.hasValue(AppResources.FormattedTextAttrs.TwsToolbar_tint)) {
                tintColor = array.getColor(AppResources.FormattedTextAttrs.TwsToolbar_tint, Color.GREEN);
            } else {
                // Without its own tint attribute the icons take the title color, which may still
                // be null and then leaves icons untinted.
                tintColor = colorDefault;
            }
        } finally {
            array.recycle();
        }
    }

    /**
     * Gives the horizontal room a view takes, margins included, or 0 for a null or GONE view; used
     * to reserve the notification icon's space before placing tool views.
     */
    private int getChildWidthWithMargins(View view) {
        int retval = 0;
        if (view != null && view.getVisibility() != GONE) {
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            retval = lp.leftMargin + view.getMeasuredWidth() + lp.rightMargin;
        }
        return retval;
    }

    private ImageView createNavigationIcon(NavigationType type) {
        ImageView navigationIcon = new ImageView(getContext(), null, AppResources.ColorIds.toolbarNavigationButtonStyle);
        applyNavigationIcon(navigationIcon, type);
        return navigationIcon;
    }

    /**
     * Changes the icon and then sets the accessibility description; NONE gets neither a
     * description nor an image, because getNavigationIconRes returns 0 for it.
     */
    private void applyNavigationIcon(ImageView navigationIcon, NavigationType type) {
        applyNavigationTint(navigationIcon, type);
        if (type == NavigationType.HAMBURGER) {
            UiUtils.setContentDescriptionRes(navigationIcon, AppResources.StringIds.NAV_MENU, "NAV_MENU");
        } else if (type == NavigationType.BACK || type == NavigationType.CLOSE) {
            UiUtils.setContentDescriptionRes(navigationIcon, AppResources.StringIds.BACK, "BACK");
        }
    }

    /**
     * The badged hamburger is a LayerDrawable: the burger layer takes the toolbar tint while the
     * notification layer keeps its own fixed color, so the badge stays visible. Any other icon is
     * tinted as a whole through the ImageView.
     */
    private void applyNavigationTint(ImageView navigationIcon, NavigationType type) {
        navigationIcon.setImageResource(getNavigationIconRes(type));
        if (tintColor != null) {
            if (NavigationType.HAMBURGER == type && navigationIcon.getDrawable() instanceof LayerDrawable) {
                LayerDrawable burgerWithNotifications = (LayerDrawable) navigationIcon.getDrawable();
                Drawable mainLayerDrawable = burgerWithNotifications.findDrawableByLayerId(AppResources.ViewIds.hamburger);
                Drawable notificationLayerDrawable = burgerWithNotifications.findDrawableByLayerId(AppResources.ViewIds.notification);

                mainLayerDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
                notificationLayerDrawable.setColorFilter(AppResources.getColor(AppResources.ColorIds.toolbar_navigation_notification_color), PorterDuff.Mode.SRC_ATOP);
            } else {
                navigationIcon.setColorFilter(tintColor);
            }
        }
    }

    private int getNavigationIconRes(NavigationType type) {
        int result = 0;
        switch (type) {
            case HAMBURGER:
                // The badged burger is chosen whenever shouldShowNotificationHamburger reports
                // true.
                result = shouldShowNotificationHamburger() ?
                        AppResources.DrawableIds.tws_toolbar_notification_hamburger :
                        AppResources.DrawableIds.tws_toolbar_hamburger;
                break;
            case BACK:
                result = AppResources.DrawableIds.tws_toolbar_navigation_up;
                break;
            case CLOSE:
                result = AppResources.DrawableIds.tws_toolbar_close;
                break;
        }
        return result;
    }

    /**
     * Reapplies the stored type, which re-evaluates whether the badged hamburger should show and
     * re-tints it.
     */
    public void refreshNavigationType() {
        setNavigationType(navigationType);
    }

    /**
     * True if any one of these holds: the FYI handler counter is above 0, the FYI badge text is
     * blank, the bulletin handler reports current read, or push subscriptions are active. Settings
     * are fetched twice; the second lookup has no null check.
     */
    private boolean shouldShowNotificationHamburger() {
        AppCallbacks appCallbacks           = Providers.getAppFacade().getSettings();
        boolean      isCallbacksOnline      = appCallbacks != null && appCallbacks.getBulletinHandler().isCurrentRead();
        boolean      hasPushSubscriptions   = !PushManager.getInstance().noActiveSubscriptions();
        boolean      showFyiBadge           = AppLog.isBlank(FyiBadge.getInstance().getText()) || isCallbacksOnline || hasPushSubscriptions;
        InNutshellFyiHandler inNutshellFyiHandler = Providers.getAppFacade().getSettings().getFyiHandler();
        boolean isDirectFyisExists = inNutshellFyiHandler !=null ? inNutshellFyiHandler.getCounter() > 0 : false;
        return isDirectFyisExists || showFyiBadge;
    }

    /**
     * Returns null for NONE, and clears the pending flag even then, so a later
     * updateNavigationType call only swaps the icon unless navigationView is null.
     */
    private View createNavigationView() {
        View v = null;
        switch (navigationType) {
            case HAMBURGER:
                v = createNavigationIcon(NavigationType.HAMBURGER);
                break;
            case BACK:
                v = createNavigationIcon(NavigationType.BACK);
                break;
            case CLOSE:
                v = createNavigationIcon(NavigationType.CLOSE);
                break;

        }
        if (v != null) {
            v.setId(AppResources.ViewIds.nav_icon);
        }
        navigationViewPending = false;
        return v;
    }

    /**
     * Recreates navigationView in compliance with new navigationType
     *
     * @param newType  navigationType needed to create the view
     * @return  true if view was really recreated
     */
    public boolean updateNavigationType(NavigationType newType) {
        // The rebuild branch builds from the stored navigationType field, not from newType; the
        // new view is a fresh object, so click listeners on the old one are lost, which is what
        // the warning below points at.
        boolean result = false;
        if (navigationView == null || navigationViewPending) {
            if (navigationView != null)
                removeView(navigationView);
            navigationView = createNavigationView();
            if (navigationView != null) {
                LayoutParams lp = createNavigationLayoutParams();
                addView(navigationView, -1, lp);
            }
            AppLog.warn("All listeners should be set again on navigationView");
            result = true;

        } else { // just update navigationView
            // Reuses the existing view and keeps its listeners; only the image, tint and
            // description change, and the method returns false.
            switch (newType) {
                case HAMBURGER:
                    applyNavigationIcon((ImageView) navigationView, NavigationType.HAMBURGER);
                    break;
                case BACK:
                    applyNavigationIcon((ImageView) navigationView, NavigationType.BACK);
                    break;
                case CLOSE:
                    applyNavigationIcon((ImageView) navigationView, NavigationType.CLOSE);
                    break;
            }

        }
        return result;
    }

    /**
     * getNavigationView may rescan and create the default view first; the cast expects the
     * navigation child to be an ImageView.
     */
    public void setNavigationType(NavigationType type) {
        navigationType = type;
        applyNavigationTint((ImageView) getNavigationView(), type);
    }

    private LayoutParams createNavigationLayoutParams() {
        // Fixed width from a dimension and full height, so the icon's touch area spans the toolbar
        // height with the image centred in it.
        final int paddingHorizontal = getResources().getDimensionPixelSize(AppResources.DimenIds.toolbar_navigation_width);
        return new LayoutParams(paddingHorizontal, LayoutParams.MATCH_PARENT, Gravity.CENTER, LayoutParams.Role.NAVIGATION);
    }

    private View createTitleView() {
        AdjustableTextView textView = new AdjustableTextView(getContext());
        textView.setTextAppearance(getContext(), AppResources.StyleIds.windowTitleText);

        if (colorDefault != null) {
            textView.setTextColor(colorDefault);
        }

        // minTextSizeDip expects dip, so the pixel dimension is divided by the screen density: 24
        // px on a density of 2.0 gives 12 dip.
        textView.minTextSizeDip(getResources().getDimension(AppResources.DimenIds.window_title_text_size_toolbar_min) / getResources().getDisplayMetrics().density);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);

        Activity activity = UiUtils.unwrapActivity(getContext());
        // Starts with the title of the hosting Activity, or empty text when the context does not
        // unwrap to one.
        textView.setText(activity == null ? "" : activity.getTitle());

        return textView;
    }

    private LayoutParams createTitleLayoutParams() {
        final int marginLeft = getResources().getDimensionPixelSize(AppResources.DimenIds.toolbar_title_margin_left);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER, LayoutParams.Role.TITLE);
        lp.setMargins(marginLeft, 0, 0, 0);
        return lp;
    }

    private View createNotificationView() {
        NotificationButton button = new NotificationButton(getContext(), null, AppResources.ColorIds.windowTitleButtonStyle);
        if (tintColor != null) {
            button.setBadgeColor(tintColor);
        }
        button.setId(AppResources.ViewIds.fyi_icon);

        UiUtils.setContentDescriptionRes(button, AppResources.StringIds.FYI_FULL, "FYI_FULL");
        return button;
    }

    private LayoutParams createNotificationLayoutParams() {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER, LayoutParams.Role.NOTIFICATION);
        // These margins are raw pixels, not dimensions, so they do not scale with screen density.
        lp.leftMargin = 10;
        lp.rightMargin = 10;
        return lp;
    }

    private LayoutParams createPrivacyToggleLayoutParams() {
        int toggleSearchSize = AppResources.getDimensionPixels(AppResources.DimenIds.abc_action_button_min_width_material);
        return new LayoutParams(toggleSearchSize, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, LayoutParams.Role.PRIVACY_TOGGLE);
    }

    /**
     * NORMAL uses the regular button style and the search-plus image; any other mode, in practice
     * MINI since NONE never creates the view, uses the small style and plain search image.
     */
    private View createSearchView() {
        ImageView searchIcon;
        if (searchMode == SearchMode.NORMAL) {
            searchIcon = new ImageView(getContext(), null, AppResources.ColorIds.windowTitleButtonStyle);
            searchIcon.setImageResource(AppResources.DrawableIds.tws_toolbar_search_plus);
        } else {
            searchIcon = new ImageView(getContext(), null, AppResources.ColorIds.windowTitleButtonSmallStyle);
            searchIcon.setImageResource(AppResources.DrawableIds.tws_toolbar_search);
        }
        if (tintColor != null) {
            searchIcon.setColorFilter(tintColor);
        }

        UiUtils.setContentDescriptionRes(searchIcon, AppResources.StringIds.SEARCH, "SEARCH");
        return searchIcon;
    }

    private LayoutParams createSearchLayoutParams() {
        LayoutParams lp;
        if (searchMode == SearchMode.NORMAL) {
            int searchSize = AppResources.getDimensionPixels(AppResources.DimenIds.abc_action_button_min_width_material);
            lp = new LayoutParams(searchSize, LayoutParams.WRAP_CONTENT, Gravity.CENTER, LayoutParams.Role.SEARCH);
        } else {
            // MINI makes a square sized by the big title text dimension, padded left and right by
            // the standard inset.
            lp = new LayoutParams(AppResources.getDimensionPixels(AppResources.DimenIds.window_title_text_size_big),
                    AppResources.getDimensionPixels(AppResources.DimenIds.window_title_text_size_big), Gravity.CENTER, LayoutParams.Role.SEARCH);
            lp.leftMargin = AppResources.getDimensionPixels(AppResources.DimenIds.standart_inset);
            lp.rightMargin = AppResources.getDimensionPixels(AppResources.DimenIds.standart_inset);
        }
        return lp;
    }

    private CheckableImageView createPrivacyToggleView() {
        CheckableImageView privacyToggleButton = new CheckableImageView(getContext(), null, AppResources.ColorIds.windowTitleButtonStyle);
        privacyToggleButton.setImageResource(AppResources.DrawableIds.design_password_eye);
        privacyToggleButton.setColorFilter(tintColor);
        return privacyToggleButton;
    }


    /**
     * Calculate layout for view pinned to the left side
     */
    private void layoutLeftView(View view) {
        // The slot spans from the current left edge for the measured width but over the full
        // content height, so gravity centres the view vertically; afterwards the left edge moves
        // past the view and both margins.
        if (view.getVisibility() != GONE) {
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            childBounds.left = contentBounds.left + lp.leftMargin;
            childBounds.top = contentBounds.top + lp.topMargin;
            childBounds.right = contentBounds.left + lp.leftMargin + view.getMeasuredWidth();
            childBounds.bottom = contentBounds.bottom - lp.bottomMargin; // OK for this we use the whole height
            Gravity.apply(lp.gravity, view.getMeasuredWidth(), view.getMeasuredHeight(), childBounds, outBounds);
            view.layout(outBounds.left, outBounds.top, outBounds.right, outBounds.bottom);
            contentBounds.left += (lp.leftMargin + view.getMeasuredWidth() + lp.rightMargin);
        }
    }

    /**
     * Calculate layout for view pinned to right side
     */
    private void layoutRightView(View view) {
        if (view.getVisibility() != GONE) {
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            // Mirror of layoutLeftView: the slot ends at the current right edge minus the right
            // margin, and afterwards the right edge moves left by the view and both margins.
            childBounds.left = contentBounds.right - lp.rightMargin - view.getMeasuredWidth();
            childBounds.top = contentBounds.top + lp.topMargin;
            childBounds.right = contentBounds.right - lp.rightMargin;
            childBounds.bottom = contentBounds.bottom - lp.bottomMargin; // OK for this we use the whole height
            Gravity.apply(lp.gravity, view.getMeasuredWidth(), view.getMeasuredHeight(), childBounds, outBounds);
            view.layout(outBounds.left, outBounds.top, outBounds.right, outBounds.bottom);
            contentBounds.right -= (lp.rightMargin + view.getMeasuredWidth() + lp.leftMargin);
        }
    }

    /**
     * Keeps the view picked first; since children are scanned from the last down, the one added
     * last wins and each lower duplicate's index is queued for removal in onLayout.
     */
    private View pickSingleRoleView(View view, int index, View oldPickedView, String alertText) {
        if (oldPickedView != null) {
            AppLog.warn(alertText);
            extraViewIndexes.add(index);
            return oldPickedView;
        }
        return view;
    }

    /**
     * Iterate over children and pick the views pinned to proper layout
     */
    private void ensureViews() {
        // Backward iteration keeps the recorded duplicate indexes in descending order, so removing
        // them one by one in onLayout never shifts an index still to be removed.
        for (int i = getChildCount() - 1; i >= 0; --i) {
            final View child = getChildAt(i);
            // The cast is safe because checkLayoutParams accepts only this LayoutParams type, so
            // generateLayoutParams converts every child's params when it is added.
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            switch (lp.role) {
                case APPICON:
                    AppLog.logAlert("TwsToolbar.LayoutParams.Role.APPICON is not supported yet.");
                    break;
                case NAVIGATION:
                    navigationView = pickSingleRoleView(child, i, navigationView, "More than one View find for NAVIGATION role in TwsToolbar.");
                    break;
                case TITLE:
                    titleView = pickSingleRoleView(child, i, titleView, "More than one View find for TITLE role in TwsToolbar.");
                    break;
                case NOTIFICATION:
                    notificationView = pickSingleRoleView(child, i, notificationView, "More than one View find for Notification role in TwsToolbar.");
                    break;
                case SEARCH:
                    searchView = pickSingleRoleView(child, i, searchView, "More than one View find for Search role in TwsToolbar.");
                    break;
                case PRIVACY_TOGGLE:
                    privacyModeToggleView = pickSingleRoleView(child, i, privacyModeToggleView, "More than one View find for Privacy toggle role in TwsToolbar.");
                    break;
                case TOOL:
                    toolViews.add(child);
                    break;
                default:
                    AppLog.logAlert("Unsupported or null TwsToolbar.LayoutParams.Role!");
            }
        }

        // create the missing default views
        if (navigationView == null) {
            // Default views go in through addViewInLayout, which does not request another layout,
            // because this runs inside onMeasure and getters that may be in a layout pass.
            navigationView = createNavigationView();
            if (navigationView != null) {
                LayoutParams lp = createNavigationLayoutParams();
                addViewInLayout(navigationView, -1, lp);
            }
        }

        // Each default is created only when its styled flag asks for it and no child already has
        // the role; the navigation view has no flag and depends on navigationType alone.
        if ((notificationView == null) && showNotification) {
            notificationView = createNotificationView();
            LayoutParams lp = createNotificationLayoutParams();
            addViewInLayout(notificationView, -1, lp);
        }

        if ((searchView == null) && (searchMode != SearchMode.NONE)) {
            searchView = createSearchView();
            LayoutParams lp = createSearchLayoutParams();
            addViewInLayout(searchView, -1, lp);
        }

        if ((this.privacyModeToggleView == null) && privacyMode) {
            this.privacyModeToggleView = createPrivacyToggleView();
            LayoutParams lp = createPrivacyToggleLayoutParams();
            addViewInLayout(this.privacyModeToggleView, -1, lp);
        }

        // The title is appended last, so it is the last child and its index is never one of the
        // recorded duplicates of other roles.
        if ((titleView == null) && showTitle) {
            titleView = createTitleView();
            LayoutParams lp = createTitleLayoutParams();
            addViewInLayout(titleView, -1, lp);
        }
    }

    /**
     * Only forgets the cached references; the children stay attached, so the next ensureViews
     * finds them again by role instead of creating new ones.
     */
    private void clearViews() {
        privacyModeToggleView = null;
        searchView = null;
        notificationView = null;
        titleView = null;
        navigationView = null;
        toolViews.clear();
        extraViewIndexes.clear();
    }

    /**
     * Tools are measured in list order with the shrinking usedWidth, so when space runs out the
     * earlier entries (the rightmost tools) get their full size first.
     */
    private void measureToolViews(int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        for (View view : toolViews) {
            if (view.getVisibility() != GONE) {
                // Measure view
                measureChildWithMargins(view, parentWidthMeasureSpec, usedWidth, parentHeightMeasureSpec, usedHeight);

                // Update total width
                LayoutParams lp = (LayoutParams) view.getLayoutParams();
                usedWidth += view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;

                // Update max height
                maxChildHeight = Math.max(maxChildHeight, view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }
        }
    }

    /**
     * Example: with an exact width of 1080 and a 144 px navigation icon measured first, usedWidth
     * becomes 144; a notification of 80 plus margins 10 and 10 brings it to 244, and the title
     * later gets at most 1080 minus 244, padding and its own margins.
     */
    private void measureView(View view, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        if (view != null && view.getVisibility() != GONE) {
            // Measure view
            measureChildWithMargins(view, parentWidthMeasureSpec, usedWidth, parentHeightMeasureSpec, usedHeight);

            // Update total width
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            usedWidth += view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;

            // Update max height
            maxChildHeight = Math.max(maxChildHeight, view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rescanning on every pass keeps the cached references in step with children added or
        // removed since the last pass.
        clearViews();
        ensureViews();
        usedWidth = 0;
        usedHeight = 0;
        maxChildHeight = 0;
        // Measure the pinned views first, then tool views and title in the remaining space
        measureView(navigationView, widthMeasureSpec, heightMeasureSpec);
        measureView(notificationView, widthMeasureSpec, heightMeasureSpec);
        measureView(privacyModeToggleView, widthMeasureSpec, heightMeasureSpec);
        measureView(searchView, widthMeasureSpec, heightMeasureSpec);
        measureToolViews(widthMeasureSpec, heightMeasureSpec);
        measureView(titleView, widthMeasureSpec, heightMeasureSpec);

        // Set measured dimensions
        int measuredWidth = Math.max(usedWidth, getSuggestedMinimumWidth());
        int measuredHeight = Math.max(maxChildHeight, getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec), resolveSize(measuredHeight, heightMeasureSpec));
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Remove extra views
        for (int i = 0; i < extraViewIndexes.size(); ++i) {
            // The indexes were recorded from the last child down, so removing one leaves the
            // others in place.
            removeViewsInLayout(extraViewIndexes.get(i), 1);
        }
        extraViewIndexes.clear();

        // Set content bounds
        contentBounds.left = getPaddingLeft();
        contentBounds.top = getPaddingTop();
        contentBounds.right = r - l - getPaddingRight();
        contentBounds.bottom = b - t - getPaddingBottom();

        // Layout left views
        if (navigationView != null) {
            layoutLeftView(navigationView);
        }

        // Right edge that tool views may not cross: the space after the navigation icon plus the
        // notification icon's full width, reserved because the notification is laid out after the
        // tools.
        int availableSpace = contentBounds.left + getChildWidthWithMargins(notificationView);

        // Layout right views
        for (View view : toolViews) {
            if (view.getVisibility() != GONE) {
                final LayoutParams lp = (LayoutParams) view.getLayoutParams();
                // Example: left edge 144 after navigation, notification 100 wide, so the limit is
                // 244; with the right edge at 1080 a 120 px tool starts at 960 and fits, while a
                // tool that would start below 244 stops the loop, and it and every later tool get
                // no layout call this pass.
                if (contentBounds.right - lp.rightMargin - view.getMeasuredWidth() - lp.leftMargin < availableSpace) {
                    // Not enough space for other tool views
                    break;
                }

                childBounds.left = contentBounds.right - lp.rightMargin - view.getMeasuredWidth();
                childBounds.top = contentBounds.top + lp.topMargin;
                childBounds.right = contentBounds.right - lp.rightMargin;
                childBounds.bottom = contentBounds.bottom - lp.bottomMargin; // OK for this we use the whole height
                Gravity.apply(lp.gravity, view.getMeasuredWidth(), view.getMeasuredHeight(), childBounds, outBounds);
                view.layout(outBounds.left, outBounds.top, outBounds.right, outBounds.bottom);
                contentBounds.right -= (lp.rightMargin + view.getMeasuredWidth() + lp.leftMargin);
            }

            // Runs for every tool reached before the loop stops, including GONE ones, so the
            // overflow icon gets its description whenever it is reached.
            if (view.getId() == AppResources.ViewIds.vertical_ellipsis_icon_id) {
                UiUtils.setContentDescriptionRes(view, AppResources.StringIds.MENU, "MENU");
            }
        }

        // These right-side icons are placed after the tools, so they land to the left of the tools
        // in the order notification, privacy toggle, then NORMAL search.
        if (notificationView != null) {
            layoutRightView(notificationView);
        }

        if (privacyModeToggleView != null) {
            layoutRightView(privacyModeToggleView);
        }

        if ((searchView != null) && (searchMode == SearchMode.NORMAL)) {
            layoutRightView(searchView);
        }

        // The title starts after the navigation icon; a MINI search icon is placed after it so it
        // sits right next to the title text.
        if (titleView != null) {
            layoutLeftView(titleView);
        }

        if ((searchView != null) && (searchMode == SearchMode.MINI)) {
            layoutLeftView(searchView);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children added without params default to the TOOL role and are packed from the right.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER, LayoutParams.Role.TOOL);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {

        return p instanceof LayoutParams;
    }


    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Converted params keep sizes and, for margin params, margins, but always end up with role
        // TOOL and gravity CENTER, because the copy constructors set neither.
        if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }


    /**
     * addView requests a layout, and the next measure pass picks the view up as a tool.
     */
    public void addToolView(View view, int width, int height, int gravity) {
        addView(view, new LayoutParams(width, height, gravity, LayoutParams.Role.TOOL));
    }


    /**
     * Rescans first so toolViews matches the current children, then detaches each tool; pinned
     * views are left in place.
     */
    public void removeToolViews() {
        clearViews();
        ensureViews();
        for (View view : toolViews) {
            removeView(view);
        }
    }


    /**
     * Each getter below rescans only when its cached reference is null, which may add the default
     * view; it can still return null when the role is disabled, such as a title with showTitle
     * false.
     */
    public View getNavigationView() {
        if (navigationView == null) {
            clearViews();
            ensureViews();
        }
        return navigationView;
    }


    public View getTitleView() {
        if (titleView == null) {
            clearViews();
            ensureViews();
        }
        return titleView;
    }


    public View getNotificationView() {
        if (notificationView == null) {
            clearViews();
            ensureViews();
        }
        return notificationView;
    }


    public View getSearchView() {
        if (searchView == null) {
            clearViews();
            ensureViews();
        }
        return searchView;
    }

    public CheckableImageView getPrivacyModeToggleView() {
        if (privacyModeToggleView == null) {
            clearViews();
            ensureViews();
        }
        // Returns null if the privacy-role child is some other view type rather than a
        // CheckableImageView.
        return privacyModeToggleView instanceof CheckableImageView ? (CheckableImageView) privacyModeToggleView : null;
    }


    public void setTitleColor(int color) {
        TextView title = (TextView) getTitleView();
        if (title != null) {
            title.setTextColor(color);
        }
    }

    public void setNavigationTintColor(int color) {
        ImageView navigation = (ImageView) getNavigationView();
        if (navigation != null) {
            // Tints the whole ImageView, unlike applyNavigationTint, which keeps the hamburger's
            // notification layer in its own color.
            navigation.setColorFilter(color);
        }
    }

    public void setNotificationTintColor(int color) {
        NotificationButton notification = (NotificationButton) getNotificationView();
        if (notification != null) {
            notification.setBadgeColor(color);
        }
    }

    public void setSearchTintColor(int color) {
        ImageView search = (ImageView) getSearchView();
        if (search != null) {
            search.setColorFilter(color);
        }
    }

    public Integer getColorDefault() {
        return colorDefault;
    }

    /**
     * Applies the new color to the navigation image with SRC_IN and to the title text; null clears
     * the navigation image filter but leaves the title color unchanged.
     */
    public void setColorDefault(Integer colorDefault) {
        this.colorDefault = colorDefault;

        try {
            ImageView navigationView = (ImageView) getNavigationView();
            Drawable image = navigationView.getDrawable();
            if (this.colorDefault == null) {
                image.setColorFilter(null);
            } else {
                // mutate gives this image its own drawable state, so the color filter does not
                // reach other views drawn from the same resource.
                image.mutate();
                image.setColorFilter(new PorterDuffColorFilter(this.colorDefault, PorterDuff.Mode.SRC_IN));
                navigationView.setImageDrawable(image);
            }
        } catch (ClassCastException e) {
            AppLog.logAlert("Default color was set to TwsToolbar, but color couldn't be applied to navigationView, because it isn't extends ImageView");
        }

        try {
            if (this.colorDefault != null) {
                ((TextView) getTitleView()).setTextColor(this.colorDefault);
            }
        } catch (ClassCastException e) {
            AppLog.logAlert("Default color was set to TwsToolbar, but color couldn't be applied to titleView, because it isn't extends TextView");
        }
    }

    public void setTitleText(String text) {
        try {
            TextView textView = (TextView) getTitleView();
            if (textView != null) {
                // Demo builds pass the text through TextTemplates with a fixed trader name as the
                // template argument; other builds show it unchanged.
                String title = Control.isDemoBuild() ? TextTemplates.format(text, new String[]{"Demo Trader"}) : text;
                textView.setText(title);
            }
        } catch (ClassCastException e) {
            AppLog.logAlert("Text was tried to set to titleView at TwsToolbar, but it does not extend TextView.");
        }
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public static enum Role {
            NAVIGATION, TITLE, TOOL, APPICON, NOTIFICATION, SEARCH, PRIVACY_TOGGLE
        }

        /**
         * Defaults used when XML omits the attributes or when params are converted from another
         * type.
         */
        Role role = Role.TOOL;
        int gravity = Gravity.CENTER;

        public LayoutParams(int w, int h, int g, Role r) {
            super(w, h);
            role = r;
            gravity = g;
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            final TypedArray array = context.obtainStyledAttributes(attrs, AppResources.FormattedTextAttrs.TwsToolbarLayoutParams);
            try {
                // Role is read by ordinal, so the XML enum values must follow the declaration
                // order of Role; an out-of-range value throws, is logged, and leaves both role and
                // gravity at their defaults.
                role = Role.values()[array.getInt(AppResources.FormattedTextAttrs.TwsToolbarLayoutParams_role, role.ordinal())];
                gravity = array.getInt(AppResources.FormattedTextAttrs.TwsToolbarLayoutParams_android_layout_gravity, gravity);
            } catch (Exception e) {
                AppLog.logException(e);
            } finally {
                array.recycle();
            }
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

    }

}
