package atws.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import app.color.Color2;
import app.core.AppLog;
import app.core.AppServices;
import app.crypto.Sha1Provider;

import atws.shared.activity.login.LanguageHelper;
import atws.shared.app.AppDefaults;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.CompressedMessage;
import atws.shared.app.CrashHandler;
import atws.shared.app.DeviceInfo;
import atws.shared.app.NumberParser;
import atws.shared.app.WorkerThread;
import atws.shared.auth.token.TokenAuthController;
import atws.shared.connection.Providers;
import atws.shared.log.LogUploader;
import atws.shared.persistent.AppPersistentStorage;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.component.TwsWebView;

import com.ib.settings.AppContext;
import com.ib.util.GzipCompressor;
import com.ib.util.HttpConnection;
import com.ib.util.LogRegistry;
import com.raltara.service.PushCallback;
import com.raltara.service.PushConnectionHandler;
import com.raltara.service.PushMessage;

/**
 * The application: installs the shared layer's providers, the logging, the persistent storage and
 * the sub-systems, then creates the app's platform. A failure here is kept as the init error, which
 * LauncherActivity shows on its crash form.
 */
public class TwsApp extends Application {
    /** Version of this build, as the crash and startup logs print it. */
    private static final String VERSION = "8.4.149";

    private static TwsApp s_instance;
    private static volatile boolean s_initialized;

    private Throwable m_initError;
    private PushConnectionHandler m_raltaRaConnection;
    private int m_startedActivities;

    public static TwsApp getInstance() {
        return s_instance;
    }

    /**
     * True once LauncherActivity has passed the application on to StartupActivity.
     */
    public static boolean isInitialized() {
        return s_initialized;
    }

    public void setInitialized(boolean initialized) {
        s_initialized = initialized;
    }

    public Throwable getInitError() {
        return m_initError;
    }

    public void setInitError(Throwable initError) {
        m_initError = initError;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        s_instance = this;
        try {
            init();
        } catch (Throwable e) {
            m_initError = e;
            Log.e("aTws", "TwsApp.onCreate() error", e);
        }
    }

    private void init() {
        // Android colours carry their alpha: set before Color2 first loads, which reads it once
        AppServices.enabled = true;
        TwsAppBridge bridge = new TwsAppBridge();
        Providers.setProvider(bridge);
        AppServices.setDelegate(new AppHelper());
        AppContext.setEnvironment(bridge);
        com.connection.util.AppServices.setDispatcher(bridge);
        LogRegistry.setSink(bridge);
        new CrashHandler();

        ApplicationSettings.init(this);
        AppContext.setSettings(ApplicationSettings.instance);
        LanguageHelper.initLocale(this);
        initStartupMode();
        LogUploader.initialize();

        AppPersistentStorage.init(this);
        DeviceInfo.init(this);
        WorkerThread.initialize();
        NumberParser.install();
        AppDefaults.install();
        CompressedMessage.register();
        Sha1Provider.register();
        Color2.initialize();
        HttpConnection.install();
        GzipCompressor.install();
        TokenAuthController.initialize(this);
        TwsWebView.enableFileSchemeCookies();

        registerActivityLifecycleCallbacks(new BackgroundCallbacks());
        DeviceInfo.logStartupInfo();

        if (ApplicationSettings.instance.isCrashOnInit()) {
            throw new IllegalStateException("Simulated crash on init");
        }
    }

    /**
     * NEW_USER when no version was stored before, UPGRADE when the stored version differs from this
     * build, else NORMAL. The previous version is the host build of BaseTwsPlatform.
     */
    private static void initStartupMode() {
        ApplicationSettings settings = ApplicationSettings.instance;
        String previousVersion = settings.getVersion();
        BaseTwsPlatform.StartupMode mode;
        if (!AppLog.isNotEmpty(previousVersion)) {
            mode = BaseTwsPlatform.StartupMode.NEW_USER;
        } else if (!VERSION.equals(previousVersion)) {
            mode = BaseTwsPlatform.StartupMode.UPGRADE;
        } else {
            mode = BaseTwsPlatform.StartupMode.NORMAL;
        }
        if (mode != BaseTwsPlatform.StartupMode.NORMAL) {
            settings.setLastUpgradeState(mode.name());
            settings.setVersion(VERSION);
        }
        BaseTwsPlatform.initialize(mode, previousVersion);
        settings.onLoginModeChanged(mode);
    }

    public PushConnectionHandler getRaltaRaConnection() {
        return m_raltaRaConnection;
    }

    /**
     * Starts the push connection with the given listener, or stops it for a null listener.
     */
    public synchronized void startOrStopRaltaRa(PushMessage listener) {
        if (listener != null && isRaltaRaEnabled()) {
            startRaltaRa();
            m_raltaRaConnection.setListener(listener);
        } else {
            stopRaltaRa();
        }
    }

    /**
     * Starts or stops the push connection as the settings now allow it.
     */
    public synchronized void startOrStopRaltaRa(PushCallback callback) {
        if (isRaltaRaEnabled()) {
            startRaltaRa();
            if (callback != null) {
                m_raltaRaConnection.setCallback(callback);
            }
        } else {
            stopRaltaRa();
        }
    }

    private static boolean isRaltaRaEnabled() {
        return ApplicationSettings.instance.isEnableRaltaRa();
    }

    private void startRaltaRa() {
        if (m_raltaRaConnection == null) {
            AppLog.logWithFlag("TwsApp: starting RaltaRa connection", true);
            m_raltaRaConnection = new PushConnectionHandler(this);
            m_raltaRaConnection.start();
        }
    }

    private void stopRaltaRa() {
        if (m_raltaRaConnection != null) {
            AppLog.logWithFlag("TwsApp: stopping RaltaRa connection", true);
            m_raltaRaConnection.stop();
            m_raltaRaConnection = null;
        }
    }

    /**
     * Counts the started activities: the platform is told when the application goes to the
     * background (none started) and when it comes back.
     */
    private class BackgroundCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            if (m_startedActivities++ == 0) {
                Platform platform = Platform.getInstance();
                if (platform != null) {
                    platform.onAppResumed();
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (m_startedActivities > 0 && --m_startedActivities == 0 && !activity.isChangingConfigurations()) {
                Platform platform = Platform.getInstance();
                if (platform != null) {
                    platform.onAppPaused();
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
