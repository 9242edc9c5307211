/*
 * Sets up per-user persistent storage once the client is logged in, and decides whether
 * credentials belong to a user seen before. start arms a one-shot flag and tries at once.
 * initializeIfLoggedIn can be called again later and initializes storage at most once per start.
 * The static helpers read and write the known-users record: isFirstTimeUser queries it with a
 * stored flag or a preferences file as fallback, and saveUserAsKnown records the user name with
 * any paper or alias id as one group.
 */
package atws.shared.activity.watchlist;

import android.content.Context;

import atws.shared.activity.base.ConfigMigrationState;
import atws.shared.app.BaseClient;
import atws.shared.persistent.AppPersistentStorage;
import atws.shared.persistent.KnownUsersStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import app.auth.UserCredentials;

import com.connection.auth2.AuthConfig;

import app.core.AppLog;
import app.core.StringUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class UserStorageInitializer {
    private final Context context;
    private final BaseClient appModel;
    /**
     * Armed by start and consumed by the first initialization attempt made while logged in.
     */
    private final AtomicBoolean pending = new AtomicBoolean();

    public UserStorageInitializer(BaseClient appModel, Context context) {
        this.appModel = appModel;
        this.context = context;
    }

    public void start() {
        pending.set(true);
        initializeIfLoggedIn();
    }

    public void initializeIfLoggedIn() {
        // getAndSet makes check-and-clear atomic, so concurrent callers cannot both initialize.
        // While not logged in, the flag stays armed for a later call.
        if (appModel.isLoggedIn() && pending.getAndSet(false)) {
            String user = appModel.getEncryptedClientName();
            if (AppLog.hasText(user)) {
                // Storage is keyed by the encrypted form of the client name.
                UserPersistentStorage.init(StringUtils.encryptString(user), context);
            } else {
                AppLog.logAlert("UserStorageInitializer: failed to initialize user specific storage with loginParameters =" + appModel.getDatabase());
            }
        }
    }

    public static boolean isFirstTimeUser(UserCredentials credentials) {
        // Demo users who did not use a demo login rely only on the stored first-time-demo flag,
        // read through AppLog.isTrue.
        if (UserCredentials.isDemoUser(credentials) && !UserCredentials.isDemoLogin(credentials)) {
            Boolean isFirstTime = AppPersistentStorage.getInstance().isFirstTimeDemo();
            boolean isFirstTimeB = AppLog.isTrue(isFirstTime);
            if (AppLog.isEnabled()) {
                AppLog.info(String.format("UserStorageInitializer.first-time-user: old demo login - detected '%s' user.",
                        isFirstTimeB ? "first time" : "known"));
            }
            return isFirstTimeB;
        } else {
            // Demo logins are keyed by the demo login name, all other users by the user name.
            String userName = UserCredentials.isDemoLogin(credentials) ? credentials.getDemoLogin() : credentials.getUserName();
            boolean unknownUser = AppPersistentStorage.getInstance().isUnknownUser(new KnownUsersStorage.UserGroup(userName));
            if (!unknownUser) {
                if (AppLog.isEnabled()) {
                    AppLog.info(String.format("UserStorageInitializer.first-time-user: detected known '%s' user %s.",
                            (UserCredentials.isDemoUser(credentials) ? "demo" : "prod"),
                            (AuthConfig.isDebugMode() ? userName : "")));
                }
                // Only known users reach this branch, so the result here is false.
                return unknownUser;
            } else {
                // A user missing from the known-users record still counts as known when a
                // preferences file for the encrypted name already exists.
                String preferencesPath = ConfigMigrationState.getPreferencesPath(StringUtils.encryptString(userName));
                File preferencesStorage = new File(preferencesPath);
                boolean exists = preferencesStorage.exists();
                AppLog.info(String.format("UserStorageInitializer.first-time-user: old checking by file - detected '%s' user %s.",
                        (!exists ? "first time" : "known"),
                        (AuthConfig.isDebugMode() ? userName : "")));
                return !exists;
            }
        }
    }

    public static void saveUserAsKnown(UserCredentials credentials) {
        if (credentials == null) {
            AppLog.logAlert("UserStorageInitializer.first-time-user: failed due UserCredentials is null.");
            return;
        }

        // Picks the group's primary id and at most one extra id; the paper user name takes
        // precedence over the alias-derived name.
        KnownUsersStorage.UserGroup userGroup;
        if (UserCredentials.isDemoLogin(credentials)) {
            userGroup = new KnownUsersStorage.UserGroup(credentials.getDemoLogin());
        } else {
            String paperUserName = credentials.getPaperUserName();
            String userName = credentials.getUserName();
            String userNameFromAlias = credentials.getUserNameFromAlias();
            if (AppLog.hasText(paperUserName)) {
                userGroup = new KnownUsersStorage.UserGroup(userName);
                userGroup.addId(paperUserName);
            } else if (AppLog.hasText(userNameFromAlias)) {
                userGroup = new KnownUsersStorage.UserGroup(userName);
                userGroup.addId(userNameFromAlias);
            } else {
                userGroup = new KnownUsersStorage.UserGroup(userName);
            }
        }
        if (AuthConfig.isDebugMode()) {
            AppLog.logWithFlag("UserStorageInitializer.saveUserAsKnown:first-time-user saving user's pair " + userGroup, true);
        }
        SharedPersistentStorage.getInstance().saveKnownUser(userGroup);
    }
}
