package atws.shared.app;

import android.os.Handler;

import app.table.PooledRowProvider;
import atws.shared.util.UiUtils;
import atws.shared.connection.Providers;
import atws.shared.connection.ServiceProvider;
import atws.shared.ui.table.ThreadCheckedList;
import app.core.AppLog;
import app.version.BuildVersionRange;

/**
 * Represents application platform
 * (TWS / IB Push) and contains
 * common data and handles for each platform
 */
public abstract class BaseTwsPlatform {

    public enum StartupMode {
        NEW_USER,
        UPGRADE,
        NORMAL
    }

    /**
     * IB Push / TWS
     */
    public static enum ApplicationType {

        TwsApp() {
            public String getName() {
                return "TwsApp";
            }
        },
        RaltaRa() {
            public String getName() {
                return "RaltaRa";
            }
        };

        public abstract String getName();
    }

    private static StartupMode startupMode;

    private static String hostKey;
    private static Handler mainHandler;

    private boolean active = true;
    private ApplicationType appType;

    public BaseTwsPlatform(ApplicationType appType) {
        this.appType = appType;
    }

    public static StartupMode getStartupMode() {
        return startupMode;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Get application type TWS or IB Push
     * @see atws.shared.app.BaseTwsPlatform.ApplicationType
     */
    public ApplicationType getAppType() {
        return appType;
    }

    /**
     * Stores the startup mode and the host build.
     *
     * @param mode - type of startup for current application launch
     *             (new install, upgrade, normal)
     */
    public static void initialize(StartupMode mode, String hostBuild) {
        startupMode = mode;
        hostKey = hostBuild;
    }

    public void setAppType(ApplicationType appType) {
        this.appType = appType;
    }

    /**
     * Uses the host build stored by initialize; called before initialize, the check is given a
     * null host key.
     */
    public static boolean matchesHost(String buildRange) {
        return BuildVersionRange.isBuildAtMost(hostKey, buildRange);
    }

    /**
     * Installs the appropriate RowsHolder factory on PooledRowProvider.
     * Strict when running a development build, default (null) otherwise.
     */
    protected static void installRowsHolder() {
        // Development builds get the thread-checked list factory; all other builds pass null,
        // which keeps the provider's default.
        boolean strict = DeviceInfo.getInstance().isDevelopmentVersion();
        PooledRowProvider.setFactory(strict ? ThreadCheckedList.createFactory() : null);
        AppLog.warn(strict ? "strict RowsHolder installed" : "default RowsHolder installed");
    }

    /**
     * Clears cached static state.
     */
    protected void clearCaches() {
        // The order of these static resets is kept as written; UiUtils.reset is called both
        // before and after the socket wrapper registers.
        atws.shared.persistent.ApplicationSettings.instance.migrateCredentials();
        UiUtils.reset();
        atws.ui.table.ColumnRegistry.clearLayouts();
        SocketConnectionWrapper.register();
        UiUtils.reset();
        app.crypto.Md5Provider.register();
    }

    /**
     * This method indicated that this object is about to be deactivated and
     * some last calls to this object from other objects may be received
     * after this call.
     */
    public void deactivate() {
        active = false;
    }

    /**
     * Activates this object.
     */
    public void activate() {
        active = true;
    }

    /**
     * Re-applies the build version and reinstalls the RowsHolder factory.
     */
    public static void resetSession() {
        DeviceInfo.applyBuildVersion();
        installRowsHolder();
    }

    /**
     * Initializes the shared main handler.
     * Should be called on the UI Thread.
     */
    public static void initHandler() {
        // Only the first call creates the handler; later calls keep the existing one and log an
        // alert.
        if (mainHandler == null) {
            // The no-argument Handler binds to the calling thread's Looper, which is why this has
            // to run on the UI thread.
            mainHandler = new Handler();
        } else {
            AppLog.logAlert("BaseTwsPlatform: Attempt to initialize shared Handler twice.");
        }
    }

    /**
     * Posts a Runnable.
     */
    @SuppressWarnings({"UD_POSTING_WITHOUT_DYNAMIC_TYPE"})
    public static void post(Runnable runnable) {
        // Reads the static field once into a local, so the null check and the post act on the same
        // reference.
        Handler handler = mainHandler;
        if (handler != null) {
            handler.post(runnable);
        } else {
            AppLog.logAlert("BaseTwsPlatform: Failed to BaseTwsPlatform since Handler isn't initialized");
        }
    }

    /**
     * Posts a Runnable delayed by delayMillis.
     */
    @SuppressWarnings({"UD_POSTING_WITHOUT_DYNAMIC_TYPE"})
    public static void postDelayed(final Runnable runnable, long delayMillis) {
        Handler handler = mainHandler;
        if (handler != null) {
            handler.postDelayed(runnable, delayMillis);
        } else {
            AppLog.logAlert("BaseTwsPlatform: Failed to BaseTwsPlatform since Handler isn't initialized");
        }
    }

    public void setOnline(boolean connected) {
        setOnlineState(connected, true);
    }


    /**
     * Sets online state of the application.
     *
     * @param isOnline     true for online state
     * @param forceUpdated - true for forced update of Authentication State
     *                     on the server.
     */
    public void setOnlineState(boolean isOnline, boolean forceUpdated) {
        onStateChanged(isOnline, forceUpdated, true);
    }

    /**
     * Change application online mode
     *
     * @param online    - final online value after change
     * @param force     - true if caller wants to apply new online mode regardless to current online mode
     * @see #setOnline(boolean)
     */
    public abstract void onStateChanged(boolean online, boolean force, boolean updateState);

    /**
     * Returns true if current mode supports offline mode.
     */
    public boolean supportsOffline() {
        return false;
    }

    /**
     * Returns current application platform link
     */
    public static BaseTwsPlatform getCurrent() {
        // Returns null when no service provider has been set, so callers must handle a null
        // platform.
        ServiceProvider provider = Providers.getServiceProvider();
        return provider != null ? provider.getAppContext() : null;
    }

    /**
     * Returns true if the base TWS platform is active
     */
    public static boolean isCurrentActive() {
        BaseTwsPlatform twsPlatform = getCurrent();
        return twsPlatform != null && twsPlatform.isActive();
    }

    /**
     * Stops the application by killing the process.
     */
    public static void killApp() {
        // Kills this process first; the System.exit call after it only runs if killProcess has not
        // already ended the process.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
