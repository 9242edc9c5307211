package atws.app;

import android.content.Intent;

import app.core.AppLog;

import atws.shared.app.AppConnectionHelper;
import atws.shared.app.AutoLogoutManager;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.CrashHandler;
import atws.shared.auth.AuthUtils;

/**
 * The application platform: created once per process by Platform.init (through
 * TwsAppBridge.initPlatform), it announces its ready state with the "atws.app.service.PLATFORM_READY"
 * broadcast and runs the background jobs (auto logout, auto unsubscribe) while the application is
 * in the background.
 */
public class Platform extends BaseTwsPlatform {
    private static Platform s_instance;
    private static volatile boolean s_ready;

    private final AutoLogoutManager m_backgroundTracker = new AutoLogoutManager();
    private final SubscriptionManager m_subscriptionManager = new SubscriptionManager();
    private boolean m_exiting;

    private Platform(ApplicationType appType) {
        super(appType);
    }

    public static Platform getInstance() {
        return s_instance;
    }

    public static boolean isPlatformReady() {
        return s_ready && s_instance != null;
    }

    /**
     * Creates the platform; only the first call has an effect. Must be called on the UI thread.
     */
    public static void init(ApplicationType type) {
        if (s_instance != null) {
            AppLog.logAlert("Platform is already initialized!");
            return;
        }
        initHandler();
        Platform platform = new Platform(type);
        s_instance = platform;
        CrashHandler.setLifecycle(platform);
        installRowsHolder();
        platform.clearCaches();
        AppConnectionHelper.startConnection();
        s_ready = true;
        AppLog.logWithFlag("Platform ready: " + type.getName(), true);
        TwsApp app = TwsApp.getInstance();
        app.sendBroadcast(new Intent("atws.app.service.PLATFORM_READY").setPackage(app.getPackageName()));
    }

    /**
     * Stops the background jobs of the platform and marks it inactive.
     */
    public static void stopPlatform() {
        Platform platform = s_instance;
        if (platform != null) {
            AppLog.logWithFlag("Platform stopped", true);
            platform.m_backgroundTracker.resetState();
            platform.m_subscriptionManager.resetState();
            platform.deactivate();
        }
    }

    /**
     * A later application event of the given type reactivates the platform under that type.
     */
    public void onAppEvent(ApplicationType type) {
        AppLog.logWithFlag("Platform.onAppEvent: " + type.getName() + " current=" + getAppType().getName(), true);
        setAppType(type);
        activate();
    }

    /**
     * Prepares the process restart: the background jobs are stopped and the platform exits.
     */
    public void restart(boolean killedByOS) {
        AppLog.logWithFlag("Platform.restart(killedByOS=" + killedByOS + ")", true);
        setExiting(true);
        stopPlatform();
    }

    public void setExiting(boolean exiting) {
        m_exiting = exiting;
    }

    public boolean isExiting() {
        return m_exiting;
    }

    public AutoLogoutManager getBackgroundTracker() {
        return m_backgroundTracker;
    }

    /**
     * The application went to the background: subscriptions that keep alive are suspended, and
     * the auto logout and auto unsubscribe timers start.
     */
    void onAppPaused() {
        AppLog.logWithFlag("Platform: application paused", true);
        AuthUtils.stopDisconnectCheck();
        SubscriptionManager.suspendAll();
        m_backgroundTracker.onAppPaused();
        m_subscriptionManager.onAppPaused();
        m_backgroundTracker.startAutologout();
        m_subscriptionManager.startAutoUnsubscriber();
    }

    /**
     * The application came back to the foreground: the pending timers are dropped, and a user
     * logged out while away is sent to the login screen.
     */
    void onAppResumed() {
        AppLog.logWithFlag("Platform: application resumed", true);
        AuthUtils.startDisconnectCheck(TwsApp.getInstance());
        m_backgroundTracker.onAppResumed();
        m_subscriptionManager.onAppResumed();
        if (AutoLogoutManager.isLoggedOut()) {
            AutoLogoutManager.launchLogin(TwsApp.getInstance());
        }
    }

    @Override
    public void onStateChanged(boolean online, boolean force, boolean updateState) {
        AppLog.logWithFlag("Platform.onStateChanged(online=" + online + ", force=" + force + ", updateState=" + updateState + ")", true);
        if (online) {
            activate();
        } else {
            deactivate();
        }
    }
}
