package atws.shared.connection;

import android.graphics.Bitmap;

import app.auth.UserCredentials;
import app.sso.SsoAction;
import app.user.UserSession;

import atws.shared.app.AppCallbacks;
import atws.shared.app.ReadOnlyAccessController;
import atws.shared.auth.token.TstAccessController;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ServerMode;

import fyi.FyiEngine;
import fyi.source.FyiNotificationSource;

/**
 * App-wide state and lifecycle operations that the connected app implements for shared code.
 */
public interface AppFacade {
    void resetState();

    String getAccountId();

    String getServerName();

    void logout();

    boolean isLoggedIn();

    boolean isReady();

    AppCallbacks getSettings();

    ReadOnlyAccessController getPreferences();

    TstAccessController getAuthToken();

    ConnectionParams createConnection(ServerMode mode);

    void handleMessage(UserCredentials message);

    void handleMessageFrom(UserCredentials message, ServerMode mode);

    void registerHandler(SsoAction action);

    void attachConnectionListener(CommunicationFailure observer);

    void runOnUi(Runnable runnable);

    void openUrl(String url, boolean external);

    void showMessage(String title, String message, long timestamp);

    void setFlag(String author, boolean flag);

    void setFlagWithHandler(String author, boolean flag, SsoAction callback);

    boolean checkLogin(LoadedTokenDataList result);

    Bitmap getLogo();

    FyiEngine getServerConfig();

    default FyiEngine getFyiEngine() {
        return getServerConfig();
    }
    boolean isDemo();
    default boolean isPaidUser() {
        return !isDemo();
    }
    default boolean hasPendingAccounts() {
        return app.control.Control.getInstance().hasPendingAccounts();
    }
    default boolean partitionsEnabled() {
        return app.control.Control.getInstance().allowedFeatures().allowsPartitionedPortfolio();
    }
    /** Whether the daily P&L may include the open positions, as the user sets it. */
    default boolean isMultiAccount() {
        return app.control.Control.getInstance().allowedFeatures().isMultiAccount();
    }
    default boolean useConfigurablePnl() {
        return app.control.Control.getInstance().allowedFeatures().isPnlIncludeOpenPosition();
    }
    /** Cloud scanners are kept in the cloud storage, so they need it in use. */
    default boolean allowsCloudScanners() {
        return app.control.Control.getInstance().allowedFeatures().isCcpCloudInUse();
    }
    /** Writes the session's server and account to the log that was just opened. */
    default void refresh() {
        app.core.AppLog.info("session: server=" + getServerName() + ", account=" + getAccountId());
    }
    UserSession getDatabase();
    boolean isLiveMode();
    boolean isPaperTrading();
    /**
     * An order of a paper-trading session first shows the notice that the paper account no longer runs in preview mode
     * (dialog 94), until the user accepted it.
     */
    default boolean needsConfirmation() {
        PersistentStore store = UserPersistentStorage.getInstance();
        return isPaperTrading() && store != null && !store.isPaperAccountNoLongerPreviewAccepted();
    }
    /** The paper account is still in its preview mode for the user: the notice is due (needsConfirmation). */
    default boolean isPaperMode() {
        return needsConfirmation();
    }
    /** The connection only previews orders, as a paper account in preview mode: the notice is due (needsConfirmation). */
    default boolean isReadOnly() {
        return needsConfirmation();
    }
    boolean isMobileEnabled();
    boolean isTwoFactor();
    boolean isAlertsEnabled();
    boolean hasPermission(String feature);
    void saveAccount(String account);
    void setServerName(String serverName);
    boolean isRunning();
    boolean isInitialized();
    boolean isPaused();
    boolean isVisible();
    boolean isBackground();
    boolean isFirstRun();
    void onStart();
    ConnectionParams getConnectionInfo();
    void onStop();
    void onResume();
    void onPause();

    /**
     * Whether the app may ask the user to rate it.
     */
    boolean canRequestRatings();

    IntroControllers introControllers();

    /**
     * The intro controllers of the logged in user.
     */
    interface IntroControllers {
        FyiNotificationSource fyiIntroController();
    }
}
