/*
 * Serves as the base for app screens. It makes the framework lifecycle entry points final and
 * checks whether the screen may be created or shown, then calls the Guarded hooks that subclasses
 * override, or else finishes the screen. It builds the content hierarchy in layers: a toolbar root
 * layout with the content stub, an optional transition wrapper for tooltips, then an optional
 * navigation drawer. A SharedActivityMenuController, created in onCreate only when the screen is
 * allowed, receives lifecycle, dialog and hot-key calls. Static fields shared by all instances
 * hold the show gate, the intent counter, per-component instance counts and one process-wide
 * lifecycle listener. Privacy mode is kept per screen and reconciled with the app setting when the
 * screen is recreated.
 */
package atws.activity.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import app.core.AppLog;

import atws.activity.config.LoginOptionsActivity;
import atws.activity.navigation.KeyHandler;
import atws.activity.menu.NavigateAwayListener;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.navmenu.NavMenuDrawer;
import atws.activity.navmenu.NavMenuListener;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.LoginSubscription;
import atws.app.Platform;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.app.TwsApp;
import atws.activityhelper.ActivityHelper;
import atws.activityhelper.RootActivity;
import atws.shared.activity.base.ActivityCallback;
import atws.shared.activity.base.ActivityState;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.base.ContentHost;
import atws.shared.activity.base.HasStates;
import atws.shared.activity.login.LanguageHelper;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.app.AppCallbacks;
import atws.shared.app.CrashHandler;
import atws.shared.app.DeviceInfo;
import atws.shared.app.InNutshellFyiHandler;
import atws.shared.bulletin.BulletinHandler;
import atws.shared.bulletin.BulletinsListener;
import atws.shared.fyi.FyiBadge;
import atws.shared.fyi.FyiListLogic;
import atws.shared.raltara.subscription.PushManager;
import atws.shared.orders.OrdersTradesTab;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.ui.CheckableImageView;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.PrivacyModeAware;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.ui.component.VerticalEllipsisForConfig;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.util.ColorCache;
import atws.shared.util.OrderTradesIntentBuilder;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base activity. Subclasses override the <b>onCreateGuarded/onResumeGuarded/onSaveInstanceStateGuarded</b> hooks
 * instead of the original lifecycle methods.
 *
 * Methods affected: [{@link #onCreate}, {@link #onResume}, {@link #onSaveInstanceState}]
 */
public abstract class BaseActivity<T extends BaseSubscription<?>> extends AppCompatActivity implements ServiceHost,
        BaseLogicHost, FifthClickListener, HasStates, BulletinsListener, PrivacyModeAware, ColorCache {

    /**
     * Extra key read from the result Intent when a RequestCodes.ORDER_SUBMIT request returns
     * RESULT_OK; its string becomes the second line of the order-submitted snackbar.
     */
    public final static String ORDER_SUBMIT_EXTRA = "order_submit_extra";

    /**
     * Bundle key for the app-wide privacy setting as seen when state was saved; onCreate compares
     * it with the current setting to detect a change while the screen was gone.
     */
    private static final String PRIVACY_MODE_FROM_CONFIG = "PrivacyModeConfig";
    /**
     * Bundle key for this screen's own privacy toggle, restored only when the app setting has not
     * changed since the save.
     */
    private static final String PRIVACY_MODE = "PrivacyMode";
    /**
     * Prefix put on every logState line so lifecycle traces can be filtered out of the log.
     */
    private static final String ACTIVITY_STATE_PREFIX = "ActivityState:";

    /**
     * Gate shared by every instance and read by allowedToShow. onCreate and onResume set it back
     * to true after their checks, so a false value only affects screens that check it before then.
     */
    public static boolean s_allowedToShow = true;
    /**
     * Next value stamped as "atws.intent.counter" on outgoing intents that lack one. It starts at
     * 1, so the -1 default in createSubscriptionKey can only mean the extra is absent.
     */
    private static int s_counter = 1;
    /**
     * Single process-wide observer called at each lifecycle step; while it is null, no
     * notifications are sent.
     */
    private static LifecycleListener s_lifecycleListener;
    /**
     * Count of live instances per component. onCreate raises it and finalize lowers it; it is used
     * only to log when one component has more than three instances.
     */
    private static Map<ComponentName, Integer> s_map = new ConcurrentHashMap<ComponentName, Integer>();
    /**
     * Run on a navigation menu click, either directly or after a NavigateAwayListener lets the
     * screen leave. It does nothing once m_logic is null.
     */
    private final Runnable m_navMenuTask = new Runnable() {
        @Override
        public void run() {
            if (m_logic != null) {
                m_logic.onPause();
            }
        }
    };

    /**
     * Color cache for the ColorCache interface, keyed by color resource id and kept per activity
     * instance.
     */
    private final Map<Integer, Integer> m_colorMap = new ConcurrentHashMap<Integer, Integer>();
    /**
     * Root built by setContentView before the navigation drawer wraps it. Tooltips, contentView()
     * and findViewByIdFromContentRoot all work against this view, not the drawer.
     */
    private View m_contentView;
    private boolean m_PiPmodeClosed;  // flag used to determine when we should be unsubscribing / dismissing activity
    private boolean m_onActivityResultEntered; // guards against re-entrant calls of onActivityResult()
    /**
     * Set the first time onDestroyLogic runs. onPause (when finishing) and onDestroy both call
     * onDestroyLogic, and this flag keeps the teardown to a single run.
     */
    private boolean m_logicDestroyed;
    /**
     * Lifecycle flags exposed through states(). isKeyDownAllowed and isPausedOrDestroyed read
     * them.
     */
    private final ActivityState m_states = new ActivityState();
    /**
     * Taken from the "atws.activity.transparent" intent extra in onCreate; false when the intent
     * has no extras.
     */
    private boolean m_transparent;
    private boolean m_fromNavMenu;
    /**
     * Built lazily by createSubscriptionKey and then reused, so the key stays the same for the
     * whole life of the instance.
     */
    private SubscriptionKey m_subscriptionKey;
    /**
     * Stays null until onCreate passes both the allowed check and the screen-limit check. It stays
     * null for good when either check fails, which is why every use is null-guarded.
     */
    private SharedActivityMenuController m_logic;
    /**
     * Null in fullscreen mode, before setContentView, or when the header layout does not inflate
     * to a TwsToolbar.
     */
    private TwsToolbar m_twsToolbar;
    /**
     * Whether this screen currently hides values. The toolbar toggle flips it without touching the
     * app setting.
     */
    private boolean m_privacyMode;
    /**
     * The app privacy setting as last read by this screen. It is saved with the state so that a
     * later setting change overrides the per-screen toggle.
     */
    private boolean m_privacyModeFromConfig;
    /**
     * Theme resource applied in onCreate. onResume recreates the screen when the current theme id
     * differs from it.
     */
    private int m_lastSetTheme;
    /**
     * True unless setFullscreen cleared it. setContentView reads it to decide whether to build the
     * toolbar root.
     */
    private boolean m_featureTwsToolbar = true;
    /**
     * The bundle onCreate received. The privacy-mode branch reads it to tell a fresh start from a
     * restore.
     */
    private Bundle m_savedInstanceState;

    public static LifecycleListener lifecycleListener() { return s_lifecycleListener; }

    public static void lifecycleListener(LifecycleListener listener) { s_lifecycleListener = listener; }

    /**
     * Returns the controller's Platform once it exists, so callers asking before creation, or on a
     * screen refused creation, get the global instance.
     */
    @Override
    public Platform service() {
        // m_logic is null until onCreate
        return m_logic != null ? m_logic.getState() : Platform.getInstance();
    }

    /**
     * Returns null before onCreate and on screens that were refused creation, unlike service(),
     * which always has a fallback.
     */
    public ServiceReadyWaiter serviceHelper() {
        return m_logic != null ? m_logic.getActivityLogic() : null;
    }

    public TwsToolbar getTwsToolbar() {
        return m_twsToolbar;
    }

    protected boolean isTransparent() {
        return m_transparent;
    }

    /**
     * Only an exact portrait orientation counts, so square or undefined orientations return false.
     */
    public boolean inPortraitNow() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * False whenever no controller exists; otherwise it reports whether the controller's
     * subscription is active.
     */
    public boolean hasBulletins() {
        return m_logic != null && m_logic.isSubscriptionActive();
    }

    public NavMenuDrawer navigationDrawer() {
        return (m_logic != null) ? m_logic.getNavMenu() : null;
    }

    @Override
    public SharedActivityMenuController baseLogic() {
        return m_logic;
    }

    /**
     * Called from onDestroyLogic only when m_logic exists. By default it strips listeners and
     * drawables from the content tree, and only while the demo is active. An override that skips
     * super loses that teardown.
     */
    protected void onDestroyGuarded() {
        if (DeviceInfo.isDemoActive()) {
            deepDestroy(m_contentView);
        }
    }

    protected View contentView() {
        return m_contentView;
    }

    public boolean fromNavMenu() {
        return m_fromNavMenu;
    }

    /**
     * @return current screen top most view which can be used to attach Snackbar.
     */
    protected View snackBarView() {
        // The framework content frame holds whatever setContentView installed, including the
        // drawer wrapper, so a snackbar anchored here stays above the screen's own views.
        return findViewById(android.R.id.content);
    }

    /**
     * Called when the picture-in-picture mode of the activity changes.
     *
     * @param inPictureInPicture
     */
    @Override
    public void onPictureInPictureModeChanged(boolean inPictureInPicture) {
        super.onPictureInPictureModeChanged(inPictureInPicture);

        // If we close the PIP mode and are back in the background
        if (m_PiPmodeClosed && !inPictureInPicture) {
            // m_PiPmodeClosed becomes true in onStop and false in onResumeGuarded. Leaving
            // picture-in-picture after the screen was stopped takes the dismiss path; leaving it
            // while still unstopped takes the expand path. Entering picture-in-picture calls
            // neither hook.
            onPipModeCloseWithDismiss();
        } else if (!m_PiPmodeClosed && !inPictureInPicture) {
            // Close the PIP window without offing the subscription
            onPipModeCloseWithExpand();
        }
    }

    /**
     * Default does nothing. Subclasses put the teardown for a dismissed picture-in-picture window
     * here.
     */
    protected void onPipModeCloseWithDismiss() { }

    /**
     * Default does nothing. It runs when picture-in-picture ends without the screen having been
     * stopped.
     */
    protected void onPipModeCloseWithExpand() { }

    /**
     * Builds the key from the concrete class name plus the intent counter. For example, an intent
     * carrying counter 7 gives SubscriptionKey(className, 7). Without the extra, the prefix-only
     * key is shared by every instance of that class. The key is cached, so a later onNewIntent
     * cannot change it.
     */
    public SubscriptionKey createSubscriptionKey() {
        if (m_subscriptionKey == null) {
            int instanceId = getIntent().getIntExtra("atws.intent.counter", -1);
            String prefix = getClass().getName();
            m_subscriptionKey = (instanceId == -1) ? new SubscriptionKey(prefix) : new SubscriptionKey(prefix, instanceId);
        }
        return m_subscriptionKey;
    }

    public T locateSubscription() {
        return locateSubscription(createSubscriptionKey());
    }

    /**
     * Unchecked cast of whatever SubscriptionManager holds under the key. A subscription of
     * another type stored there would fail later, at the caller's use site, not here.
     */
    public T locateSubscription(SubscriptionKey key) {
        return (T) SubscriptionManager.getSubscription(key);
    }

    protected Drawable setWindowBackground(int resId) {
        return setWindowBackground(resId, false);
    }

    /**
     * Decodes the resource scaled to the screen size and then crops it to the screen's aspect
     * ratio; for example, 1080x1920 gives a ratio of 0.5625. The drawable is installed as the
     * window background and returned.
     */
    protected Drawable setWindowBackground(int resId, boolean tint) {
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Bitmap bitmap = UiUtils.decodeScaledResource(getResources(), resId, metrics.widthPixels, metrics.heightPixels);
        Bitmap croppedBmp = UiUtils.cropToAspect(bitmap, (double) metrics.widthPixels / metrics.heightPixels);
        // The uncropped bitmap is recycled only when cropping produced a new one. If cropToAspect
        // returned the same object, recycling it would break the drawable built from it.
        if (bitmap != croppedBmp) {
            bitmap.recycle();
        }
        BitmapDrawable drawable = new BitmapDrawable(getResources(), croppedBmp);
        // The overlay filter is applied only when tinting is requested and the light theme is
        // active; on dark themes the bitmap is drawn unchanged.
        if (tint && UiUtils.isLightTheme()) {
            drawable.setColorFilter(AppResources.getColor(R.color.ibkey_white_bg_filter), PorterDuff.Mode.SRC_OVER);
        }
        getWindow().setBackgroundDrawable(drawable);
        return drawable;
    }

    /**
     * Should be called in onCreate().
     */
    protected void setFullscreen() {
        // Window features can only be requested before content is set, so this has to run ahead of
        // setContentView. Clearing the flag then makes setContentView skip the toolbar root.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        m_featureTwsToolbar = false;
    }

    /**
     * Should be called in onCreate() before setContentView().
     */
    private boolean setupTwsToolbarFeature(Window window) {
        // Requests no title so that the TwsToolbar inflated into the root layout acts as the only
        // header. The returned flag tells the caller which layout path to take.
        final boolean isTws = m_featureTwsToolbar;
        if (isTws) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return isTws;
    }

    private View createTwsContentView(int contentViewResId, boolean isTws) {
        View wrappedContent;
        if (isTws) {
            wrappedContent = inflateTwsContentView();
            inflateTwsToolbar(wrappedContent);
            inflateContentView(contentViewResId, wrappedContent);
        } else {
            wrappedContent = getLayoutInflater().inflate(contentViewResId, null);
        }
        // When tooltips are supported, the content is wrapped in a transition container, and
        // showTooltip later draws into that root.
        return supportsTooltips() ? UiUtils.wrapWithTransition(this, wrappedContent) : wrappedContent;
    }

    private View inflateTwsContentView() {
        boolean isMaxWidthSupported = maxWidthIsSupported();
        // The max-width root layout is chosen only when maxWidthIsSupported holds for the current
        // screen.
        int resId = isMaxWidthSupported ? R.layout.tws_root_max_width : R.layout.tws_root;
        return getLayoutInflater().inflate(resId, null);
    }

    /**
     * Inflates content view.
     *
     * @param contentViewResId resource layout to inflate.
     * @param rootWrappedContent root view that already contains toolbar.
     */
    protected void inflateContentView(int contentViewResId, View rootWrappedContent) {
        // The root layout must contain R.id.contentViewStub; this replaces the stub with the given
        // layout. Subclasses can override to place content somewhere else.
        ViewStub contentViewStub = (ViewStub) rootWrappedContent.findViewById(R.id.contentViewStub);
        contentViewStub.setLayoutResource(contentViewResId);
        contentViewStub.inflate();
    }

    /**
     * Finds a view in the content root view hierarchy.
     *
     * @param contentViewId resource id of the view to find in content root view hierarchy.
     */
    public View findViewByIdFromContentRoot(int contentViewId) {
        // Returns null until setContentView has built the root, so callers must handle a missing
        // view.
        View contentView = m_contentView;
        if (contentView == null) {
            return null;
        }
        return contentView.findViewById(contentViewId);
    }

    private View createTwsContentView(View contentView, ViewGroup.LayoutParams params, boolean isTws) {
        View wrappedContent;
        if (isTws) {
            wrappedContent = inflateTwsContentView();
            inflateTwsToolbar(wrappedContent);

            ViewStub contentViewStub = (ViewStub) wrappedContent.findViewById(R.id.contentViewStub);
            // In the max-width root the stub sits inside R.id.content; otherwise it is a direct
            // child of the root. The parent is chosen to match.
            ViewGroup parent = (ViewGroup) (maxWidthIsSupported() ? wrappedContent.findViewById(R.id.content) : wrappedContent);
            // Without caller params, the stub's own layout params are reused so the supplied view
            // gets the size the layout reserved. The stub is then removed and the view is appended
            // to the parent.
            params = params == null ? contentViewStub.getLayoutParams() : params;
            parent.removeView(contentViewStub);

            if (params != null) {
                parent.addView(contentView, params);
            } else {
                parent.addView(contentView);
            }
        } else {
            wrappedContent = contentView;
        }
        return supportsTooltips() ? UiUtils.wrapWithTransition(this, wrappedContent) : wrappedContent;
    }

    private void inflateTwsToolbar(View wrappedContent) {
        // The header stub is filled with customTitleLayoutId. The cast runs after inflation, so a
        // layout of another type still ends up in the hierarchy while m_twsToolbar stays unset.
        ViewStub headerViewStub = (ViewStub) wrappedContent.findViewById(R.id.headerViewStub);
        headerViewStub.setLayoutResource(customTitleLayoutId());
        try {
            m_twsToolbar = (TwsToolbar) headerViewStub.inflate();
        } catch (ClassCastException e) {
            AppLog.warn("Custom window title is not a TwsToolbar.");
        }
    }

    @Override public void setContentView(int contentViewResId) {
        // The window feature request comes first because it must precede installing any content.
        boolean isTws = setupTwsToolbarFeature(getWindow());
        m_contentView = createTwsContentView(contentViewResId, isTws);
        // setContentViewDrawer wraps the root in the navigation drawer when needed and installs it
        // through the framework method, so these overrides are not re-entered.
        setContentViewDrawer(m_contentView); // includes nav menu handling
    }

    @Override public void setContentView(View contentView) {
        setContentView(contentView, null);
    }

    @Override public void setContentView(View contentView, ViewGroup.LayoutParams params) {
        boolean isTws = setupTwsToolbarFeature(getWindow());
        m_contentView = createTwsContentView(contentView, params, isTws);
        setContentViewDrawer(m_contentView); // includes nav menu handling
    }

    /**
     * The framework Activity.setTitle(int) resolves the text and calls this method. The title is
     * mirrored into the toolbar only once the toolbar exists and the title is non-null.
     */
    @Override public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (m_twsToolbar != null && title != null) {
            m_twsToolbar.setTitleText(title.toString());
        }
    }

    /**
     * Both widths are in dp. For example, a device with smallest width 600 and current width 960
     * qualifies; the same device at width 700 does not, because 700 is below 731. Subclasses can
     * opt out through supportsMaxWidth.
     */
    private boolean maxWidthIsSupported() {
        return supportsMaxWidth() &&
                UiUtils.getSmallestScreenWidthDp(this) >= 550 &&
                UiUtils.getScreenWidthDp(this) >= 731;
    }

    /**
     * Attaches the navigation click only for screens that are ContentHost and have a toolbar with
     * a navigation view; other screens keep the toolbar's default behavior.
     */
    protected void setupNavMenuClickListener() {
        if (this instanceof ContentHost && m_twsToolbar != null && m_twsToolbar.getNavigationView() != null) {
            m_twsToolbar.getNavigationView().setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onNavMenuClick(v);
                }
            });
        }
    }

    /**
     * Override point: subclasses can replace the search action, and setupSearchClickListener
     * attaches whatever this returns.
     */
    protected OnClickListener getSearchClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        };
    }

    /**
     * Goes through the overridden startActivity, so the launched intent is stamped with the
     * instance counter.
     */
    protected void startSearch() {
        startActivity(new Intent(this, QueryContractActivity.class));
    }

    private void setupSearchClickListener() {
        if (m_twsToolbar != null) {
            final OnClickListener clickListener = getSearchClickListener();
            View searchView = m_twsToolbar.getSearchView();
            if (searchView != null) {
                searchView.setOnClickListener(clickListener);
                // In MINI search mode the title area also opens search, using the same listener
                // instance as the search view.
                if (m_twsToolbar.getSearchMode() == TwsToolbar.SearchMode.MINI) {
                    m_twsToolbar.getTitleView().setOnClickListener(clickListener);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // Kept so that the privacy-mode branch later in this method can tell a fresh start from a
        // recreation.
        m_savedInstanceState = savedInstanceState;
        // The locale override is applied before anything resolves strings or inflates layouts, so
        // the title and views below use the chosen language.
        LanguageHelper.applyOverrideLocale(this);
        // On API 24 and above, the manifest label is resolved again through this activity's
        // resources after the locale override and set as the title; a missing component is only
        // logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                PackageManager packageManager = getPackageManager();
                ActivityInfo activityInfo = packageManager.getActivityInfo(getComponentName(), 0);
                int labelRes = activityInfo.labelRes;
                if (labelRes != 0) {
                    setTitle(labelRes);
                }
            } catch (PackageManager.NameNotFoundException ex) {
                AppLog.logError("Activity title resolution failed.", ex);
            }
        }
        // The theme must be set before super.onCreate and before any inflation. The id is kept so
        // onResume can detect a theme change.
        if (supportsTheming()) {
            m_lastSetTheme = UiUtils.getThemeResId();
            setTheme(m_lastSetTheme);
        }
        logState("onCreate(" + (savedInstanceState == null ? "null" : "savedInstanceState") + ")");
        // Autofill is switched off for the whole decor view before any content exists.
        ActivityHelper.disableViewAutofill(getWindow().getDecorView());
        try {
            // Runs before super.onCreate, so fragments are not restored yet and m_logic is still
            // null.
            preOnCreateGuarded(savedInstanceState);
            super.onCreate(savedInstanceState);
            // By default this is allowedToShow. It is false when the shared gate is closed or
            // ActivityHelper refuses to show dialogs for this screen.
            if (allowedToCreate(true)) { // this method would do necessary job in case of collapsing or not allowed to create
                // When RootActivity reports that the limit is hit, the user sees the limit toast
                // and the screen finishes with no controller and no onCreateGuarded call.
                if (!RootActivity.onActivityFinished(this)) {
                    showScreensLimitReached();
                    finish();
                } else {
                    Intent intent = getIntent();
                    Bundle extras = (intent != null) ? intent.getExtras() : null;
                    if (extras != null) {
                        m_transparent = extras.getBoolean("atws.activity.transparent", false);
                        m_fromNavMenu = extras.getBoolean("from_nav_menu", false);
                    }
                    // The host gives the controller access back to this screen; getSubscription in
                    // particular reaches the subclass override.
                    m_logic = createBaseActivityLogic(new SharedActivityMenuController.Host() {
                        @Override
                        public Activity getActivity() {
                            return BaseActivity.this;
                        }

                        @Override
                        public BaseActivity getBaseActivity() {
                            return BaseActivity.this;
                        }

                        @Override public BaseSubscription<?> getSubscription() {
                            return BaseActivity.this.getSubscription();
                        }

                        @Override public boolean isTablet() {
                            return BaseActivity.this.isTransparent();
                        }

                        @Override public boolean isConfigEditable() {
                            return BaseActivity.this.supportsTheming();
                        }
                    });
                    // Marked before onCreateGuarded, so states() already reports created inside
                    // the hook.
                    m_states.markCreated();
                    logState("onCreateGuarded()");
                    onCreateGuarded(savedInstanceState);
                    // These run after onCreateGuarded because the hook normally calls
                    // setContentView, which creates m_twsToolbar. Run earlier, they would find no
                    // toolbar and attach nothing.
                    setupNavMenuClickListener();
                    setupSearchClickListener();
                    initTradeLaunchpadFAB();
                    // If installing hot keys throws, rolloutEnabled is set to true, which stops
                    // further attempts here and in onFifthClick for the rest of the process.
                    if (!UiUtils.rolloutEnabled) {
                        try {
                            ActivityBootstrap.installHotKeys(this);
                        } catch (Exception e) {
                            UiUtils.rolloutEnabled = true;
                            AppLog.logError("PrivateHotKeyManager access error: " + e, e);
                        }
                    }
                    // The warning is shown only on a fresh create, not on recreation, so rotating
                    // does not show it again. The default dialog id 0 means no warning; subclasses
                    // that want it override the id.
                    if (!AppLog.isNullOrZero(privacyModeWarningDialogId()) && savedInstanceState == null &&
                            ApplicationSettings.instance.isPrivacyMode()) {
                        showDialog(privacyModeWarningDialogId());
                    }
                    // On a fresh start, the toggle and the recorded setting both take the current
                    // app setting. On a restore where the setting changed since the save (for
                    // example, saved false and now true), both take the new setting. Otherwise,
                    // the saved toggle and recorded setting are restored.
                    if (m_savedInstanceState == null) {
                        m_privacyMode = m_privacyModeFromConfig = ApplicationSettings.instance.isPrivacyMode();
                    } else {
                        if (ApplicationSettings.instance.isPrivacyMode() != m_savedInstanceState.getBoolean(PRIVACY_MODE_FROM_CONFIG)) {
                            m_privacyMode = ApplicationSettings.instance.isPrivacyMode();
                            m_privacyModeFromConfig = ApplicationSettings.instance.isPrivacyMode();
                        } else {
                            m_privacyMode = m_savedInstanceState.getBoolean(PRIVACY_MODE);
                            m_privacyModeFromConfig = m_savedInstanceState.getBoolean(PRIVACY_MODE_FROM_CONFIG);
                        }
                    }
                    // Runs after the privacy values are known and after the toolbar was inflated
                    // by onCreateGuarded, so the toggle shows the right state.
                    setupPrivacyMode();
                }
            } else {
                if (!ActivityCollapser.getInstance().isCollapsing()) {
                    AppLog.debug("onCreate: not allowed to create: " + this);
                }
                // When crash reporting is possible, the screen finishes. If it is the activity
                // LoginSubscription retries with, the whole app restarts; otherwise the
                // finishedOnIncorrectStartup hook runs.
                if (CrashHandler.canReportCrash()) {
                    finish();
                    if (ActivityCollapser.isActivityOf(this, LoginSubscription.onRetry())) {
                        CrashHandler.prepareRestart();
                        CrashHandler.restartAppDefault(true);
                    } else {
                        finishedOnIncorrectStartup();
                    }
                } else {
                    // Otherwise, a pending collapse may first restore this screen's subscription,
                    // and then the screen is finished through ActivityHelper.
                    cleanUpOnCollapseIfNeeded(true);
                    ActivityHelper.finishActivityForced(this);
                }
            }
            // The gate is reopened on both the allowed and refused paths before listeners hear
            // about the creation.
            s_allowedToShow = true;
            if (s_lifecycleListener != null) {
                s_lifecycleListener.onActivityCreated(this);
            }
        } catch (InflateException ex) {
            // Inflation failures are treated as low memory: an alert is shown, the screen
            // finishes, and the listener is told.
            Log.e("aTws", "Low memory : " + ex, ex);
            UiUtils.createAlertBuilder(this).setTitle("Error").setMessage("Low memory. Please restart application.")
                    .create().show();
            finish();
            if (s_lifecycleListener != null) {
                s_lifecycleListener.onInflateFailed(this, ex);
            }
        } catch (Throwable e) {
            // Any other error is only logged. The screen continues with whatever state existed
            // when the error was thrown, so m_logic may still be null.
            Log.e("aTws", "Error in onCreate() on " + this + " : " + e, e);
        }
        // Runs on every path, including failures, so the finalize decrement always has a matching
        // increment.
        updateCounterAndLog(true);
    }

    /**
     * The toggle is shown only while the app privacy setting is on, and its checked state is the
     * inverse of privacyMode(). A click flips only this screen's mode and broadcasts so
     * PrivacyModeTextView instances redraw; the recorded app setting is left alone.
     */
    public void setupPrivacyMode() {
        if (m_twsToolbar != null) {
            final CheckableImageView toggle = m_twsToolbar.getPrivacyModeToggleView();
            if (toggle != null) {
                if (ApplicationSettings.instance.isPrivacyMode()) {
                    toggle.setChecked(!privacyMode());
                    toggle.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean privacyMode = !privacyMode();
                            toggle.setChecked(!privacyMode);
                            privacyMode(privacyMode);
                            PrivacyModeTextView.sendBroadcast(BaseActivity.this);
                        }
                    });
                    toggle.setVisibility(View.VISIBLE);
                } else {
                    toggle.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Factory hook so subclasses can supply a specialized controller. It is called once per
     * instance, from onCreate.
     */
    protected SharedActivityMenuController createBaseActivityLogic(SharedActivityMenuController.Host host) {
        return new SharedActivityMenuController(host);
    }

    @Override
    protected void finalize() throws Throwable {
        // Lowers this component's instance count when the object is collected; the count is only
        // used for logging.
        updateCounterAndLog(false);
        super.finalize();
    }

    protected View wrapContentPanelIfNeeded(View content){
        // The drawer is attached only for ContentHost screens or when showNavMenu() is true, and
        // only once m_logic exists. A setContentView call before the controller is created, such
        // as from preOnCreateGuarded, gets no drawer.
        if (this instanceof ContentHost || showNavMenu()) {
            if (m_logic != null) {
                content = m_logic.attachNavMenu(content, rightDrawerParams(), this);
            }
        }
        return content;
    }

    public void setContentViewDrawer(View content) {
        content = wrapContentPanelIfNeeded(content);
        // Calls the framework setContentView directly, so the overridden variants that build the
        // toolbar root are not entered again.
        super.setContentView(content);
    }

    /**
     * The screen must opt in through supportsTooltips, and null tooltips or anchors are ignored. A
     * laid-out anchor shows the tooltip at once. Otherwise a listener waits for the first layout,
     * posts the show 500 ms later on a Handler bound to the calling thread's looper, and removes
     * itself so the tooltip appears once.
     */
    public void showTooltip(final Tooltip tooltip, final View anchor) {
        if (!supportsTooltips()) {
            AppLog.logAlert("Tooltips are not supported by screen");
        } else if (tooltip != null && anchor != null){
            if (anchor.isLaidOut()) {
                tooltip.show((FrameLayout) contentView(), anchor);
            } else {
                final Handler handler = new Handler();
                anchor.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                            int oldBottom) {
                        // show the tooltip shortly after the first layout, then stop listening
                        handler.postDelayed(new Runnable() {
                            @Override public void run() {
                                tooltip.show((FrameLayout) contentView(), anchor);
                            }
                        }, 500);
                        anchor.removeOnLayoutChangeListener(this);
                    }
                });
            }
        }
    }

    @Override
    public void showPaperAccountDisclaimerDialogIfNeeded() {
        if (m_logic != null) {
            // The paper-account follow-up runs only when the controller did not take over with a
            // login flow, and nothing happens before the controller exists.
            if (!m_logic.showLoginIfNeeded(this)) {
                onNoPaperAccountDisclaimerDialogNeeded(m_logic);
            }
        }
    }

    /**
     * Default moves to the controller's next queued dialog. Subclasses can override to change what
     * follows.
     */
    protected void onNoPaperAccountDisclaimerDialogNeeded(SharedActivityMenuController logic) {
        logic.showNextDialog(this);
    }

    public void showScreensLimitReached() {
        Toast.makeText(this, R.string.MAX_SCREENS_REACHED, Toast.LENGTH_LONG).show();
    }

    /**
     * The memory snapshot is always logged through DeviceInfo, but it is shown as a toast only
     * when DeviceInfo is initialized. onResume and onPause call this on every pass.
     */
    protected void logMemory(String txt) {
        txt = DeviceInfo.logMemorySnapshot(txt);
        if (DeviceInfo.initialized) {
            Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
        }
    }

    // Subclasses override this instead of onActivityResult()
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-entry while a result is being handled, for example from a subclass calling this
        // method again, is dropped with a debug message so the hook never runs nested.
        if (m_onActivityResultEntered) {
            AppLog.debug("invalid onActivityResult() call - children of BaseActivity should override onActivityResultGuarded() only");
            return;
        }

        m_onActivityResultEntered = true;

        // An order-submit success shows the snackbar before the subclass hook runs, so every
        // screen reports submissions the same way.
        if (requestCode == RequestCodes.ORDER_SUBMIT && resultCode == RESULT_OK){
            String submitMessage = data.getStringExtra(ORDER_SUBMIT_EXTRA);
            showOrderSubmitSnackbar(submitMessage);
        }

        // The subclass hook runs before super, so fragments receive the result only after the
        // activity has handled it.
        onActivityResultGuarded(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        m_onActivityResultEntered = false;
    }

    @Override protected void onStart() {
        logState("onStart()");
        super.onStart();
        if (s_lifecycleListener != null) {
            s_lifecycleListener.onStarted(this);
        }
    }

    @Override
    protected final void onResume() {
        // Marked resumed before super and before the hooks, so states() is consistent while they
        // run.
        m_states.markResumed();
        logState("onResume()");
        logMemory("resume");
        super.onResume();
        // A theme changed since onCreate triggers recreation, except on NavMenuBlankActivity.
        // recreate() is only scheduled, so the rest of this method still runs on the old instance.
        if (supportsTheming() && m_lastSetTheme != UiUtils.getThemeResId()) {
            if (!(this instanceof NavMenuBlankActivity)) {
                recreate();
            }
        }
        // When showing is allowed, the hook runs and RootActivity records the start. Otherwise a
        // pending collapse may restore the subscription, and the screen is finished through
        // ActivityHelper.
        if (allowedToShow()) {
            onResumeGuarded();
            RootActivity.onActivityStarted(this);
        } else {
            if (!ActivityCollapser.getInstance().isCollapsing()) {
                AppLog.debug("onResume: not allowed to show: " + this);
            }
            cleanUpOnCollapseIfNeeded(false);
            ActivityHelper.finishActivityForced(this);
        }
        s_allowedToShow = true;
        if (s_lifecycleListener != null) {
            s_lifecycleListener.onResumed(this);
        }
        // The navigation-menu hint dialog 105 opens on the first resume of a screen with
        // showNavMenu(). The persisted flag keeps it from appearing again.
        if (showNavMenu() && !ApplicationSettings.instance.isNavMenuHint()) {
            showDialog(105);
            ApplicationSettings.instance.setNavMenuHint(true);
        }
    }

    protected boolean reportResumeToPlatform() {
        return true;
    }

    /**
     * Default starts the controller and clears the picture-in-picture flag. An override that skips
     * super leaves the flag true from the last onStop, so leaving picture-in-picture then takes
     * the dismiss path.
     */
    protected void onResumeGuarded() {
        if (m_logic != null) {
            m_logic.onActivityCreated();
        }
        m_PiPmodeClosed = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (m_logic != null) {
            // The controller is started only after resume has fully completed, which is later than
            // onResumeGuarded.
            m_logic.onStart();
        }
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        logState("onNewIntent()");
        super.onNewIntent(intent);
        if (allowedToShow()) {
            // The framework does not replace getIntent() here, so the hook must read the new data
            // from the parameter. createSubscriptionKey keeps using the cached key.
            onNewIntentGuarded(intent);
        } else {
            AppLog.logWithFlag("onNewIntent is ignored since allowedToShow() is false", true);
        }
        if (s_lifecycleListener != null) {
            s_lifecycleListener.onNewIntentReceived(this);
        }
    }

    protected void onNewIntentGuarded(Intent intent) {
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        logState("onConfigurationChanged()");
        super.onConfigurationChanged(configuration);
        // Configuration changes reach the hook only while showing is allowed; the listener is told
        // either way.
        if (allowedToShow()) {
            onConfigurationChangeGuarded(configuration);
        } else {
            AppLog.logWithFlag("onConfiguartionChanged is ignored since allowedToShow() is false", true);
        }
        if (s_lifecycleListener != null) {
            s_lifecycleListener.onConfigurationChanged2(this);
        }
    }

    protected void onConfigurationChangeGuarded(Configuration configuration) {
    }

    /**
     * Static so data sources can forward events without a screen reference; it does nothing while
     * no listener is installed.
     */
    public static void notifyOnData() {
        LifecycleListener lifecycleListener = lifecycleListener();
        if (lifecycleListener != null) {
            lifecycleListener.onDataNotified();
        }
    }

    /**
     * Switches to the AppCompat theme without action bar.
     */
    protected void setDarkTheme() {
        // Takes effect only when called before content is inflated, as with any setTheme call.
        setTheme(R.style.Theme_AppCompat_NoActionBar);
    }

    protected void tintStatusBar(int color) {
        // On API 21 and above, the window must draw the system bar backgrounds and drop
        // translucent status for the color to appear. Below 21, the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Runs before super.onCreate and before the allowed check, so it also runs for screens that
     * end up refused; m_logic is always null here.
     */
    protected void preOnCreateGuarded(Bundle savedInstanceState) {
    }

    /**
     * Called only after the screen passed both the allowed check and the screen-limit check, with
     * the controller already created.
     */
    protected abstract void onCreateGuarded(Bundle savedInstanceState);

    private void cleanUpOnCollapseIfNeeded(boolean creating) {
        // tryCollapse is asked first, and only a positive answer restores the subscription. The
        // creating flag tells onRestore whether the call came from onCreate.
        if (collapsingToActivity()) {
            cleanUpOnCollapse(creating);
        }
    }

    protected void cleanUpOnCollapse(boolean creating) {
        // Does nothing when no subscription is registered under this screen's key.
        T subscription = locateSubscription();
        if (subscription != null) {
            subscription.onRestore(creating);
        }
    }

    /**
     * The creating argument is true from onCreate and false from saveInstanceStateInt; the default
     * ignores it.
     */
    protected boolean allowedToCreate(boolean creating) {
        return allowedToShow();
    }

    protected boolean allowedToShow() {
        // Both the shared static gate and the per-screen ActivityHelper check must pass.
        return s_allowedToShow && ActivityHelper.canShowDialog(this);
    }

    protected boolean collapsingToActivity() {
        // Delegates to the collapser, which decides whether this screen is part of a collapse in
        // progress.
        return ActivityCollapser.getInstance().tryCollapse(this);
    }

    protected boolean bindToLoginSubscription() {
        return true;
    }

    protected int customTitleLayoutId() {
        // The layout must have a TwsToolbar as its root for the toolbar, search and privacy
        // features to attach.
        return R.layout.window_title_default;
    }

    protected void onSaveInstanceStateGuarded(Bundle outState) {
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        // Marked first, so isKeyDownAllowed rejects BACK from this point on.
        m_states.markSaveInstanceState();
        logState("onSaveInstanceState()");
        saveInstanceStateInt(outState);
        // The marker is added after the subclass writes its state and before super saves the view
        // hierarchy.
        addFakeValue(outState);
        super.onSaveInstanceState(outState);
        if (s_lifecycleListener != null) {
            s_lifecycleListener.onStateSaved(this);
        }
    }

    protected void saveInstanceStateInt(Bundle outState) {
        // Runs both from onSaveInstanceState and from every non-finishing onPause, where it gets a
        // throwaway Bundle. The hook and the controller's onStop therefore run on each such pause,
        // and anything written to that bundle is discarded.
        if (allowedToCreate(false)) {
            RootActivity.onAppPaused();
            onSaveInstanceStateGuarded(outState);
            if (m_logic != null) {
                m_logic.onStop();
            }
            // Both privacy values are saved so onCreate can tell a changed app setting from an
            // unchanged one.
            outState.putBoolean(PRIVACY_MODE, m_privacyMode);
            outState.putBoolean(PRIVACY_MODE_FROM_CONFIG, m_privacyModeFromConfig);
        } else {
            if (!ActivityCollapser.getInstance().isCollapsing()) {
                AppLog.debug("saveInstanceStateInt: not allowed to create: " + this);
            }
        }
    }

    /**
     * Public and static so other code can mark its own bundles too; a null bundle is ignored.
     */
    public static void addFakeValue(Bundle outState) {
        // Writes a marker value so that the bundle is always modified.
        if (outState != null) {
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        }
    }

    @Override
    protected void onPause() {
        logState("onPause(isFinishing=" + isFinishing() + ")");
        m_states.markPaused();
        if (m_logic != null) {
            // The controller is told on every pause, whether or not the screen is finishing.
            m_logic.onLogout();
        }
        // A non-finishing pause runs the same save path as onSaveInstanceState, so subscriptions
        // are stopped even if the framework never saves state.
        if(!isFinishing()) {
            saveInstanceStateInt(new Bundle());
        }
        RootActivity.onAppPaused();
        super.onPause();
        if (s_lifecycleListener != null) {
            s_lifecycleListener.onPaused(this);
        }
        logMemory("pause");
        // A finishing screen tears down its controller here instead of waiting for onDestroy. The
        // m_logicDestroyed flag makes the later call from onDestroy return at once.
        if (isFinishing()) {
            onDestroyLogic();
        }
    }

    @Override
    protected void onStop() {
        logState("onStop() saved=" + states().isSaveInstanceState());
        // Marks picture-in-picture as closed so that leaving picture-in-picture after this point
        // takes the dismiss path.
        m_PiPmodeClosed = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        logState("onDestroy()");
        super.onDestroy();
        m_states.markDestroyed();
        // Often returns immediately, because a finishing screen already ran the teardown in
        // onPause.
        onDestroyLogic();
        if (m_contentView != null) {
            // Turns off cursors in edit fields of the destroyed hierarchy.
            UiUtils.disableEditTextCursors(m_contentView);
        }
    }

    private void onDestroyLogic() {

        // Guards against a second run from onDestroy after onPause already ran the teardown.
        if (m_logicDestroyed) {
            return;
        }

        m_logicDestroyed = true;
        logState("onDestroyLogic()");
        try {
            // Screens refused creation have no controller, so their onDestroyGuarded never runs.
            // The listener is still told about the destruction.
            if (m_logic != null) {
                onDestroyGuarded(); // override this method to clean up
                m_logic.onDestroy();
            }
            if (s_lifecycleListener != null) {
                s_lifecycleListener.onDestroyed(this);
            }
        } catch (Throwable e) {
            AppLog.logError("Error in onDestroyLogic() on " + this + " : " + e, e);
        }
    }

    /**
     * Detaches listeners and drawables from the given view hierarchy.
     */
    protected static void deepDestroy(View rootView) {
        // Every error during the teardown is swallowed, so a failing view cannot interrupt
        // destroying the activity.
        try {
            if (rootView != null) {
                unbindViewReferences(rootView);
                if (rootView instanceof ViewGroup) {
                    unbindViewGroupReferences((ViewGroup) rootView);
                }
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Walks the tree depth first: each child is stripped and its subtree emptied before this group
     * removes its own children. Only direct WebView children are collected at each level, since
     * deeper ones are handled by the recursive call.
     */
    private static void unbindViewGroupReferences(ViewGroup vg) {

        int viewCount = vg.getChildCount();

        List<WebView> webViews = null;
        for (int i = 0; i < viewCount; i++) {
            View v = vg.getChildAt(i);
            unbindViewReferences(v);
            if (v instanceof ViewGroup) {
                unbindViewGroupReferences((ViewGroup) v);
            }

            // web views are collected and destroyed after the children are removed
            if (v instanceof WebView) {
                if (webViews == null) {
                    webViews = new ArrayList<WebView>();
                }
                webViews.add((WebView) v);
            }
        }
        try {
            vg.removeAllViews();
        } catch (Throwable e) {
            // ignore
        }

        if (webViews != null) {
            for (WebView webView : webViews) {
                webView.destroy();
            }
        }
    }

    protected ViewGroup inflate(int id) {
        // Inflating with no parent drops the layout_ attributes of the layout's root. The cast
        // throws if the layout's root is not a ViewGroup.
        return (ViewGroup) getLayoutInflater().inflate(id, null);
    }

    /**
     * Each listener reset is wrapped on its own so that one throwing setter does not skip the
     * rest.
     */
    private static void unbindViewReferences(View view) {

        // null click listener
        try {
            view.setOnClickListener(null);
        } catch (Throwable e) {
            // ignore
        }

        // null create context menu listener
        try {
            view.setOnCreateContextMenuListener(null);
        } catch (Throwable e) {
            // ignore
        }

        // null focus change listener
        try {
            view.setOnFocusChangeListener(null);
        } catch (Throwable e) {
            // ignore
        }

        // null key listener
        try {
            view.setOnKeyListener(null);
        } catch (Throwable e) {
            // ignore
        }

        // null long click listener
        try {
            view.setOnLongClickListener(null);
        } catch (Throwable e) {
            // ignore
        }

        // null click listener
        try {
            view.setOnClickListener(null);
        } catch (Throwable e) {
            // ignore
        }

        // null view background
        Drawable background = view.getBackground();
        // Drawable callbacks are detached before the drawables are dropped, so the drawables no
        // longer point back at the view.
        if (background != null) {
            background.setCallback(null);
        }

        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                drawable.setCallback(null);
            }

            // null view source
            imageView.setImageDrawable(null);
        }

        // null view drawable
        view.setBackgroundDrawable(null);

    }

    /**
     * Screens without a subscription report NONE; the controller host returns this value through
     * getSubscription.
     */
    protected BaseSubscription<?> getSubscription() {
        return BaseSubscription.NONE;
    }

    /**
     * Refreshes the toolbar notification icon and navigation elements on the UI thread.
     */
    public static void updateIconsVisibility(final Activity targetActivity) {
        if (targetActivity != null) {
            // Callers may be on any thread, so the whole refresh is posted to the target's UI
            // thread.
            targetActivity.runOnUiThread(new Runnable() { @Override public void run() {

                View fyiView = null;
                // Looks up the toolbar by view id first and then through BaseActivity, so
                // activities outside this hierarchy are covered when their layout has the id.
                TwsToolbar twsToolbar = (TwsToolbar) targetActivity.findViewById(R.id.twsToolbar0);
                if (twsToolbar == null && targetActivity instanceof BaseActivity) {
                    twsToolbar = ((BaseActivity) targetActivity).getTwsToolbar();
                }
                if (twsToolbar == null) {
                    AppLog.debug("unable up date IconsVisibility - no twsToolbar for " + String.valueOf(targetActivity));
                } else {
                    fyiView = twsToolbar.getNotificationView();
                }

                if (fyiView != null) {
                    boolean newState;

                    AppCallbacks providerImpl = Providers.getAppFacade().getSettings();
                    boolean pgAlertsActive = providerImpl != null && !providerImpl.getAlerts().isEmpty();

                    boolean pushAlertsActive = !PushManager.getInstance().noActiveSubscriptions();
                    boolean serverFyiActive = AppLog.isNotEmpty(FyiBadge.getInstance().getText());
                    boolean showByActivity = showHeaderFyiButton(targetActivity);

                    // The FYI icon is visible when at least one source is active and the screen
                    // allows it. For example, no server FYI text, no alerts, one push
                    // subscription, and showHeaderFyiButton true gives a visible icon.
                    newState = (serverFyiActive || pgAlertsActive || pushAlertsActive) && showByActivity;

                    ActivityHelper.setViewVisibleOrGone(fyiView, newState);

                    fyiView.requestLayout();
                }

                // The drawer and toolbar navigation are refreshed even when no toolbar or FYI view
                // was found.
                updateNavigationDrawerElements(targetActivity);
                updateToolbarNavigationView(targetActivity);

            } });
        }
    }

    /**
     * Applies only to activities that implement BaseLogicHost and whose controller has a drawer.
     */
    private static void updateNavigationDrawerElements(Activity activity) {
        if (activity instanceof BaseLogicHost) {
            NavMenuDrawer navMenuDrawer = ((BaseLogicHost) activity).baseLogic().getNavMenu();
            if (navMenuDrawer != null) {
                navMenuDrawer.onPause();
            }
        }
    }

    protected boolean displayIBotIfNeeded() {
        // Returns whether the FYI handler showed something, and false when there is no handler.
        InNutshellFyiHandler fyiHandler = Providers.getAppFacade().getSettings().getFyiHandler();
        if (fyiHandler != null) {
            return fyiHandler.showFyiIfNeeded(this);
        }
        return false;
    }

    /**
     * Activities that are not BaseLogicHost never show the header FYI button.
     */
    private static boolean showHeaderFyiButton(Activity activity) {
        boolean showByActivity = false;
        if (activity instanceof BaseLogicHost) {
            showByActivity = ((BaseLogicHost) activity).showHeaderFyiButton();
        }
        return showByActivity;
    }

    public boolean startFullAuthIfNeeded() {
        return ActivityHelper.startFullAuth(this);
    }

    public void collapseTo(Class activityClassName) {
        // Collapses without a callback. The overload below passes this screen and the target class
        // to the collapser.
        collapseTo(activityClassName, null); // No Activity callback listener
    }

    public void collapseTo(Class activityClassName, ActivityCallback activityCallbackListener) {
        ActivityCollapser.getInstance().collapseToClassWithListener(this, activityClassName, activityCallbackListener);
    }

    @Override
    public void startActivity(Intent intent) {
        // Every launch from this screen goes through preStartActivityCheck first.
        if (preStartActivityCheck(intent)) {
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Same check for launches expecting a result.
        if (preStartActivityCheck(intent)) {
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Intents without a counter receive the next value. For example, the first one stamped in the
     * process gets 1 and the next 2, while an intent that already has one keeps it. The FYI log id
     * is added too, and the method returns true in every case.
     */
    private boolean preStartActivityCheck(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null || bundle.get("atws.intent.counter") == null) {
            intent.putExtra("atws.intent.counter", s_counter++);
        }
        FyiListLogic.putLogId(this, intent);
        return true;
    }

    @Override public boolean installFifthClick() {
        // Fifth-click handling is installed only when settings exist and debug keys are enabled.
        return ApplicationSettings.instance != null && ApplicationSettings.instance.isDebugKeys();
    }

    @Override public View fifthClickView() {
        return null;
    }

    @Override public void onFifthClick() {
        // Uses the same rolloutEnabled switch as onCreate, so one failure disables hot keys
        // everywhere.
        if (!UiUtils.rolloutEnabled) {
            try {
                ActivityBootstrap.handleHotKey(this);
            } catch (Exception e) {
                UiUtils.rolloutEnabled = true;
                AppLog.logError("PrivateHotKeyManager access error: " + e, e);
            }
        }
    }

    public static void showBackdoorScreen(Activity activity) {
        // Does not start LoginOptionsActivity again when it is already the calling screen.
        if (!(activity instanceof LoginOptionsActivity)) {
            activity.startActivity(new Intent(activity, LoginOptionsActivity.class));
        }
    }

    /**
     * A NavigateAwayListener screen can defer or veto the navigation menu task; other screens run
     * it at once.
     */
    public void onNavMenuClick(View v){
        if (this instanceof NavigateAwayListener) {
            ((NavigateAwayListener) this).navigateAway(m_navMenuTask);
        } else {
            m_navMenuTask.run();
        }
    }

    public void onPageConfigMenuClick(View v) {
        showDialog(82);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // PageConfigHost screens replace the options menu with dialog 82. Returning false keeps
        // the framework menu from being shown.
        if (this instanceof PageConfigHost) {
            showDialog(82);
            return false;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    public void passActivityResult(ActivityCollapser.CollapseResult result) {
        // Routes collapse results through the final onActivityResult, so the re-entry guard and
        // the order-submit snackbar apply to them as well.
        onActivityResult(result.getRequestCode(), result.getResultCode(), result.getData());
    }

    @Override
    protected void onUserLeaveHint() {
        logState("onUserLeaveHint()");
        super.onUserLeaveHint();
    }

    /**
     * Every callback is empty, so an installed listener overrides only what it needs. One instance
     * is shared by all screens through the static setter.
     */
    public static class LifecycleListener {
        public void onActivityCreated(BaseActivity activity) {
        }

        public void onInflateFailed(BaseActivity activity, InflateException ex) {
        }

        public void onDataNotified() {
        }

        public void onPaused(BaseActivity activity) {
        }

        public void onDestroyed(BaseActivity activity) {
        }

        public void onStateSaved(BaseActivity activity) {
        }

        public void onResumed(BaseActivity activity) {
        }

        public void onStarted(BaseActivity activity) {
        }

        public void onNewIntentReceived(BaseActivity activity) {
        }

        public void onConfigurationChanged2(BaseActivity activity) {
        }
    }

    @Override
    public void onLowMemory() {
        logState("onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        // Logs the trim level together with this screen's lifecycle flags.
        logState("onTrimMemory(level=" + level + ") " + "states=" + states());
        super.onTrimMemory(level);
    }

    protected String privacyModeWarningText() { return null; }

    /**
     * Zero, the default, means no privacy warning dialog is shown in onCreate.
     */
    protected int privacyModeWarningDialogId() { return 0; }

    public boolean allowAsyncDialogRecreate() {
        return true;
    }

    private void updateCounterAndLog(boolean increment) {
        ComponentName name = getComponentName();
        // The map is concurrent, but get-then-put must still be atomic, and finalize runs on a
        // different thread. For example, creating a fourth instance of one component logs that it
        // has 4 instances. A decrement never goes below zero and ignores components that were
        // never counted.
        synchronized (s_map) {
            Integer counter = s_map.get(name);
            if (increment) {
                if (counter == null) {
                    counter = 0;
                }
                counter++;
                s_map.put(name, counter);
                if (counter > 3) {
                    AppLog.info(name + " has " + counter + " instances");
                }
            } else {
                if (counter != null && counter > 0) {
                    counter--;
                    s_map.put(name, counter);
                }
            }
        }
    }

    @Override
    public ActivityState states() {
        return m_states;
    }

    protected boolean isPausedOrDestroyed() {
        // True once paused or destroyed, as recorded by this class's own lifecycle marks.
        return states().isPaused() || states().isDestroyed();
    }

    protected void logState(String txt) {
        txt = ACTIVITY_STATE_PREFIX + "(" + this + ")." + txt;
        // Before the app is initialized, AppLog is not used and lines go straight to Android
        // logging.
        if (TwsApp.isInitialized()) {
            AppLog.logWithFlag(txt, true);
        } else {
            Log.i("aTws", txt);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // The controller gets the first chance to build the dialog, and super handles ids it does
        // not know.
        Dialog dialog = null;
        if (m_logic != null) {
            dialog = m_logic.createDialog(id, args);
        }
        return dialog == null ? super.onCreateDialog(id, args) : dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Super prepares the dialog first, then the controller updates it.
        super.onPrepareDialog(id, dialog, args);
        if (m_logic != null) {
            m_logic.onPrepareDialog(id, dialog, args);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key when it is not allowed, so the framework never sees it.
        return isKeyDownAllowed(keyCode, this, this, navigationDrawer()) ? super.onKeyDown(keyCode, event) : true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (m_logic != null) {
            // Every key release is offered to the controller as a possible hot key before normal
            // handling.
            m_logic.onHotKey(event);
        }
        return super.onKeyUp(keyCode, event);
    }

    public static boolean isKeyDownAllowed(int keyCode, HasStates caller, Activity activity, NavMenuDrawer navMenuDrawer){
        boolean result = true;
        // Only BACK is filtered. It is ignored once state has been saved, so no navigation starts
        // after that point, and it is also swallowed when KeyHandler consumes it. Every other key
        // is allowed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (caller.states().isSaveInstanceState()) {
                AppLog.logAlert("KEYCODE_BACK for '"
                        + caller.getClass().getName() + "' was ignored since 'saveInstanceState' was already processed.");
                result = false;
            } else {
                result = !KeyHandler.handleKey(keyCode, activity, navMenuDrawer);
            }
        }
        return result;
    }

    public void updateHaltedAlertIfNeeded() {
        if (m_logic != null) {
            m_logic.refreshHaltedMarketDataDialog();
        }
    }

    public void dismissPageConfigurationDialog() {
        removeDialog(82);
    }

    public void ignoreSubscribeRequest() {
        T subscription  = locateSubscription();
        if (subscription != null) {
            subscription.requestSubscribe();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        logState("onAttachFragment() " + fragment);
        super.onAttachFragment(fragment);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        logState("onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onAttachedToWindow() {
        logState("onAttachedToWindow()");
        super.onAttachedToWindow();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        logState("onSaveInstanceState()");
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void finish() {
        logState("finish()");
        // Marked before super.finish so states() reports finished even if the framework calls back
        // during finishing.
        m_states.markFinished();
        super.finish();
    }

    public void applyConfigIconVisibility() {
        // The three-dot config icon is visible only on PageConfigHost screens with a non-empty
        // item list.
        List configList = (this instanceof PageConfigHost) ? ((PageConfigHost) this).configItemsList() : null;
        VerticalEllipsisForConfig.setEllipsisVisible(getWindow().getDecorView(), !AppLog.isNullOrEmpty(configList));
    }

    protected void removeAllFragments() {
        FragmentManager fm = getSupportFragmentManager();
        // All added fragments are removed in one transaction. A plain commit must happen before
        // state is saved, because after that it throws.
        List<Fragment> list = fm.getFragments();
        if (list != null) {
            FragmentTransaction t = fm.beginTransaction();
            for (Fragment f : list) {
                if (f != null && f.isAdded()) {
                    AppLog.info(" removing fragment: " + f);
                    t.remove(f);
                }
            }
            t.commit();
        }
    }

    @Override
    public void onBulletinsUpdated(BulletinHandler bulletinHandler) {
        // Bulletin, push and FYI updates can arrive on any thread, and the static refresh moves
        // the work to the UI thread.
        updateIconsVisibility(this);
    }

    @Override
    public void onTwsPushUpdated() {
        updateIconsVisibility(this);
    }

    @Override
    public void onFyisUpdated() {
        updateIconsVisibility(this);
    }

    @Override
    public void onInNutshellFyiCountUpdated() {
        // Refreshes only the drawer and the toolbar navigation, not the FYI icon.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateNavigationDrawerElements(BaseActivity.this);
                updateToolbarNavigationView(BaseActivity.this);
            }
        });
    }

    protected static void updateToolbarNavigationView(Activity targetActivity) {
        if (targetActivity instanceof BaseActivity) {
            final TwsToolbar twsToolbar = ((BaseActivity) targetActivity).getTwsToolbar();
            // Activities without a TwsToolbar are skipped.
            if (twsToolbar != null) {
                twsToolbar.refreshNavigationType();
            }
        }
    }

    @Override
    public Integer getColorFromCache(int colorResId) {
        // Returns null for a resource that has not been cached yet, so callers resolve it and
        // store it.
        return m_colorMap.get(colorResId);
    }

    @Override
    public void saveColorToCache(int colorResId, int color) {
        m_colorMap.put(colorResId, color);
    }

    /**
     * When true, onCreate wraps the content in the navigation drawer and onResume may show the
     * hint dialog.
     */
    protected boolean showNavMenu() {
        return false;
    }

    /**
     * Passed to attachNavMenu when the drawer is built. Null by default.
     */
    protected NavMenuListener rightDrawerParams() {
        return null;
    }

    @Override
    public boolean privacyMode() {
        return m_privacyMode;
    }

    @Override
    public void privacyMode(boolean privacyMode) {
        // Changes only this screen's mode; the recorded app setting is untouched.
        m_privacyMode = privacyMode;
    }

    public void privacyModeConfig(boolean privacyModeConfig) {
        m_privacyModeFromConfig = privacyModeConfig;
    }

    protected boolean supportsMaxWidth() {
        return true;
    }

    /**
     * When true, onCreate applies the current theme and onResume recreates on a change. The
     * controller host also reports it as isConfigEditable.
     */
    protected boolean supportsTheming() {
        return false;
    }

    /**
     * Controls both the transition wrapper built by setContentView and whether showTooltip does
     * anything.
     */
    protected boolean supportsTooltips() {
        return false;
    }

    @Override public boolean showHeaderFyiButton() {
        return true;
    }

    /**
     * Called when creation was refused, crash reporting is possible, and this is not the login
     * retry activity; the screen is already finishing.
     */
    protected void finishedOnIncorrectStartup() {

    }

    /**
     * Called once after onCreateGuarded and the toolbar listeners are set up.
     */
    protected void initTradeLaunchpadFAB() { }

    public void notifyOrderSubmit(final String submitMessage) {
        showOrderSubmitSnackbar(submitMessage);
    }

    private void showOrderSubmitSnackbar(String submitMessage) {
        String first = AppResources.getString(R.string.ORDER_SUBMITTED );
        SpannableString second = new SpannableString(first + "\n" + submitMessage);
        // The label stays full size while the newline and message are drawn at 90%. A null message
        // is concatenated as the text "null".
        second.setSpan(new RelativeSizeSpan(0.9f), first.length(), second.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Snackbar bar = Snackbar.make(snackBarView(), second, Snackbar.LENGTH_LONG);
        bar.setAction(R.string.VIEW, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderSubmitSnackbarAction();
            }
        });
        bar.show();
    }

    protected void orderSubmitSnackbarAction() {
        // Opens the orders tab. CLEAR_TOP closes activities above an existing instance in the
        // task, and the launch goes through the overridden startActivity.
        Intent intent = new OrderTradesIntentBuilder(OrdersTradesTab.ORDERS).setFromNavMenu(false).buildIntent(BaseActivity.this);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

}
