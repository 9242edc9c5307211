/*
 * Moves a user's settings and watchlist into the production preference store after login, starting
 * as soon as the object is constructed. migrate first moves plain-named preference files to their
 * encrypted-name counterparts. It then decides from the login mode and the applicant flags whether
 * any work is needed, copies paper settings into prod when the paper file is newer, and records
 * the local watchlist timestamps in a WatchlistSourceResolver. On the cloud worker thread it
 * fetches the prod and then the paper cloud timestamp, lets the resolver pick the newest of four
 * sources, and migrateWatchlist copies from that source and stores its name. onDone runs when the
 * chosen path finishes, but not on the early exits for a disconnected session or a missing user
 * session.
 */
package atws.shared.activity.base;

import android.app.Application;

import app.control.Control;
import app.control.ConnectionMode;
import app.cloud.s3.CloudStorage;
import app.cloud.s3.CloudWorkerThread;
import app.auth.UserCredentials;
import app.core.AppLog;
import app.core.StringUtils;
import app.user.UserSession;

import atws.shared.activity.watchlist.QuotesPageManager;
import atws.shared.connection.Providers;
import atws.shared.persistent.PreferencesWrapper;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.persistent.UserPersistentStorage;

import com.connection.auth2.AuthConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Orchestrates migration of user/device config.
 *
 * - migration of user's settings from the paper config to the prod config.
 * - migration of the watchlist from the newest source (paper config, paper cloud or live cloud) to the prod config.
 */
public class ConfigMigrationState {
    // for debugging purposes
    public static ConfigSource sourceOverride;

    /**
     * Used only to format timestamps for log lines.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");

    /**
     * Called at the end of every migration path except the disconnected and no-session exits.
     */
    private final Runnable onDone;

    /**
     * Returns the app's private data directory; preference files are inspected as plain files
     * under its shared_prefs folder.
     */
    private static String getDataDir() {
        return Providers.getServiceProvider().getApplication().getApplicationInfo().dataDir;
    }

    /**
     * False when no watchlists are saved. Also false when shared_prefs holds any per-user store,
     * meaning a name that starts with atws.app.persistance.storage. and is not exactly
     * atws.app.persistance.storage.xml, such as atws.app.persistance.storage.abc.xml. An empty or
     * missing folder gives true.
     */
    public static boolean isOnlyFreeUtilitiesUsed() {
        if (!hasSavedWatchlists()) {
            if (AppLog.isTraceEnabled()) {
                AppLog.warn("ConfigMigrationState.isOnlyFreeUtilitiesUsed=false since not found free-user's saved watch-lists.");
            }

            return false;
        }

        String
            dataDir = getDataDir(),
            prefsFolderPath = String.format("%s/shared_prefs/", dataDir);

        File prefsFolder = new File(prefsFolderPath);

        String[] children = prefsFolder.list();
        // File.list returns null when the folder does not exist or cannot be read, which falls
        // through to true.
        if (children != null && children.length > 0) {
            for (String fileName : children) {
                if (!AppLog.equalsIgnoreEmpty(fileName, "atws.app.persistance.storage.xml")
                        && !AppLog.equalsIgnoreEmpty(fileName, "atws.app_preferences.xml")
                        && fileName.startsWith("atws.app.persistance.storage.")) {

                    if (AppLog.isTraceEnabled()) {
                        AppLog.warn(String.format("ConfigMigrationState.isOnlyFreeUtilitiesUsed=false since found at least one user specific config '%s'", fileName));
                    }

                    return false;
                }
            }
        }

        return true;
    }

    private static boolean hasSavedWatchlists() {
        final List<QuotePagePersistentItem> pages = Providers.getPersistence().getQuotePages();
        return pages != null && !pages.isEmpty();
    }

    /**
     * Builds the standard SharedPreferences location, dataDir/shared_prefs/name.xml, with the name
     * derived from the login name by UserPersistentStorage.
     */
    public static String getPreferencesPath(String loginName) {
        return String.format("%s/shared_prefs/%s.xml", getDataDir(), UserPersistentStorage.storageName(loginName));
    }

    private static Control getSession() {
        return Control.getInstance();
    }

    /**
     * Main entry point
     */
    public ConfigMigrationState(Runnable onDone) {
        this.onDone = onDone;
        migrate();
    }

    /**
     * Both early exits below return without running onDone.
     */
    private void migrate() {
        Control session = getSession();

        if (!session.isConnected()) {
            AppLog.logWithFlag("mapProdToPaper-ConfigMigrationState: finishing due disconnect", true);
            return;
        }

        UserSession state = Providers.getAppFacade().getDatabase();
        if (state == null) {
            AppLog.logWithFlag("mapProdToPaper-ConfigMigrationState: finishing due no login parameters", true);
            return;
        }
        UserCredentials ui = state.getAccount();
        final String paperName = ui.getPaperUserName();
        final String prodName = ui.getUserName();
        // Runs first so that the encrypted-name wrappers built below see data that was still
        // stored under the plain names.
        copyUnencryptedConfig(paperName);
        copyUnencryptedConfig(prodName);

        final String encryptedPaperName = StringUtils.encryptString(paperName);
        final String encryptedProdName = StringUtils.encryptString(prodName);

        final ConnectionMode config = session.getOrderManager();
        // Migration is wanted for production logins, or when isAllocationReady holds even in paper
        // or demo mode.
        final boolean isProductionLogin = !(config.isPaper() || config.isDemo());
        final boolean forcedAllowCloud = Control.getInstance().isAllocationReady();

        AppLog.info("migrateApplicantPaperSettingsIfNeeded() prodLogin=" + isProductionLogin + "; forcedAllowCloud=" + forcedAllowCloud);
        // This no-migration exit still reports completion.
        if (!isProductionLogin && !forcedAllowCloud) {
            AppLog
                .logWithFlag(
                    String
                        .format(
                            "mapProdToPaper-ConfigMigrationState: NO migration needed: RTAO is ON, with %s mode, 'paperUserName' %s",
                            isProductionLogin ? "PROD" : "PAPER or DEMO", ui.hasPaperUserName() ? "is available" : "is NOT available"),
                    true);
            onDone.run();
            return;
        }

        Application app = Providers.getServiceProvider().getApplication();

        final PreferencesWrapper paperSettings = new PreferencesWrapper(UserPersistentStorage.storageName(encryptedPaperName), app);

        final WatchlistSourceResolver resolver = new WatchlistSourceResolver();

        final PreferencesWrapper prodSettings = new PreferencesWrapper(UserPersistentStorage.storageName(encryptedProdName), app);
        // When the session is not an applicant and the prod store records a non-applicant login,
        // the work ends here. A prod store without the key, or one that records true, continues.
        if (!session.stopAuth().isApplicant() && prodSettings.hasKey("PAPER_USER_LOGGED_IN_AS_APPLICANT")) {
            if (!prodSettings.getBoolean("PAPER_USER_LOGGED_IN_AS_APPLICANT")) {
                AppLog
                    .logWithFlag(
                        String
                            .format("mapProdToPaper-ConfigMigrationState: no Migration needed since was already logged in as NONE-Applicant"),
                        true);
                onDone.run();
                return;
            }
        }

        final boolean paperApplicant = paperSettings.getBoolean("PAPER_USER_LOGGED_IN_AS_APPLICANT");
        if (!paperApplicant) {
            AppLog
                .info(String
                    .format(
                        "mapProdToPaper-ConfigMigrationState: no user's settings migrate needed from PAPER config due user %s wasn't logged as APPLICANT",
                        encryptedProdName));
            // The paper timestamp is set to Long.MAX_VALUE, the same value used when a stored
            // timestamp is missing; the settings copy below is skipped as well.
            resolver.paperTimestamp = Long.MAX_VALUE;
        } else {
            resolver.paperTimestamp = paperSettings.getLong("WATCH_LIST_CHANGE_TIMESTAMP", Long.MAX_VALUE);
            AppLog
                .info(String
                    .format(
                        "mapProdToPaper-ConfigMigrationState: needs to check user's settings migration, since under PAPER user %s was logged as APPLICANT, it's watchlist timestamp=%s",
                        encryptedProdName, DATE_FORMAT.format(new Date(resolver.paperTimestamp))));
        }

        // A missing key yields Long.MAX_VALUE, as for the paper timestamp.
        resolver.prodTimestamp = prodSettings.getLong("WATCH_LIST_CHANGE_TIMESTAMP", Long.MAX_VALUE);

        if (paperApplicant) {
            migrateSettings(prodSettings, paperSettings, encryptedProdName, encryptedPaperName);
        }

        // Cloud requests run on CloudWorkerThread; from here on, every watchlist decision happens
        // there or in the download callbacks.
        CloudWorkerThread.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Without prod storage, the cloud timestamps keep the field default 0 and
                // migrateWatchlist gets no cloud objects; if a cloud source is chosen, its failure
                // is logged and the callback still runs.
                final CloudStorage prod = session.getAccountCode();
                if (prod == null) {
                    AppLog.info("mapProdToPaper-'importDeviceConfiguration' Cloud-Storage isn't available.");

                    migrateWatchlist(null, resolver.chooseSource(), paperSettings, prodSettings, null, null);
                } else {
                    final CloudStorage paper = CloudStorage.create(encryptedPaperName, session.getHostOverride(), session.getPortOverride(), session
                        .getServerOverride(), true);

                    // Uses the same resource name for both clouds, so the prod and paper
                    // timestamps refer to the same device-type watchlist.
                    final String m_key = QuotesPageManager.resourceNameFor(QuotesPageManager.deviceType());

                    AppLog.info("mapProdToPaper-ConfigMigrationState: getting sync timestamp for " + m_key);

                    // The paper request starts only inside the prod callback, so
                    // liveCloudTimestamp is set before paperCloudTimestamp and the resolver runs
                    // after both are known.
                    prod.download(m_key, new TimestampCallback("PROD-" + encryptedProdName) {
                        @Override
                        protected void setSize(long result) {
                            String resultString = !AppLog.isUnsetLong(result) ? DATE_FORMAT.format(new Date(result)) : "NULL";
                            AppLog.info(String.format("mapProdToPaper-ConfigMigrationState: received PROD %s=%s", getKey(), resultString));
                            // Unset results are mapped to Long.MAX_VALUE; the not-found and error
                            // paths of TimestampCallback also deliver Long.MAX_VALUE.
                            resolver.liveCloudTimestamp = AppLog.isUnsetLong(result) ? Long.MAX_VALUE : result;

                            if (AppLog.isNotBlank(encryptedPaperName)) {
                                paper.download(m_key, new TimestampCallback("PAPER-" + encryptedPaperName) {
                                    @Override
                                    protected void setSize(long result) {
                                        String resultString = !AppLog.isUnsetLong(result) ? DATE_FORMAT.format(new Date(result)) : "NULL";
                                        AppLog.info(String.format("mapProdToPaper-ConfigMigrationState: received PAPER %s=%s", getKey(), resultString));
                                        resolver.paperCloudTimestamp = AppLog.isUnsetLong(result) ? Long.MAX_VALUE : result;

                                        migrateWatchlist(m_key, resolver.chooseSource(), paperSettings, prodSettings, paper, prod);
                                    }
                                });
                            } else {
                                // With no paper user name, the paper cloud timestamp is never
                                // fetched and keeps its default.
                                AppLog.debug("no paperUserName = skip request TimeStamp for PAPER user");
                                migrateWatchlist(m_key, resolver.chooseSource(), paperSettings, prodSettings, paper, prod);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Performs watchlist migration.
     * @param key cloudConfig key
     * @param source identifies the source from which the watchlist migration happens
     * @param paperSettings preferences helper for paper config
     * @param prodSettings preferences helper for prod config
     * @param paper - paper cloud storage, may be null
     * @param prod - prod cloud storage, may be null
     */
    private void migrateWatchlist(final String key, final ConfigSource source, final PreferencesWrapper paperSettings, final PreferencesWrapper prodSettings, final CloudStorage paper,
            final CloudStorage prod) {

        // Records the source name under watchlist_migrate_source in the prod settings and then
        // calls onDone. It runs synchronously for local sources and from the download callback for
        // cloud sources.
        final Runnable callback = new Runnable() { // called when migration done
            public void run() {
                ConfigSource source2 = source;

                AppLog.info("migrateWatchlistIfNeeded.callback.run() watchlistSource=" + source2);

                // On this debug path, the forced source replaces the chosen one only for the
                // recorded name, and a fixed watchlist is written if prod has no quotes yet; the
                // copy above already used the chosen source.
                if (sourceOverride != null) {
                    // override source if needed
                    source2 = sourceOverride;
                    AppLog.warn("simulateS3watchlistMigrateTarget -> source=" + source);

                    if (AppLog.isBlank(prodSettings.getString("quotes"))) {
                        AppLog.logAlert("simulate hardcoded watchlist from s3");

                        final Vector hardcodedWatchlists = QuotesPageManager
                            .parseWatchlist("$Favorites,416904@CBOE,265598,3691937");

                        final String toWrite = QuotePagePersistentItem.serializeItems(hardcodedWatchlists);
                        prodSettings.putString("quotes", toWrite);
                        AppLog.info(" hardcodedWatchlists=" + hardcodedWatchlists);
                    }
                }

                final String sourceName = source2.getValue();
                AppLog.info("migrate sourceName=" + sourceName);

                prodSettings.putString("watchlist_migrate_source", sourceName);

                onDone.run();
            }
        };

        // false only when the cloud download was started; it runs the callback itself
        boolean runCallback = true;

        if (source == ConfigSource.LIVE_CONFIG) {
            AppLog.info("mapProdToPaper-ConfigMigrationState: NO migrate needed, keep PROD watchlist");
        } else {
            AppLog.logWithFlag(String.format("mapProdToPaper-ConfigMigrationState: migrating %s watchlist", source), true);

            if (source == ConfigSource.PAPER_CONFIG) {
                // For the local paper source, only the QUOTE_KEYS entries are copied,
                // synchronously.
                prodSettings.copyFrom(paperSettings, UserPersistentStorage.QUOTE_KEYS);
            } else if (source == ConfigSource.PAPER_CLOUD || source == ConfigSource.LIVE_CLOUD) {
                // Picks the cloud object that matches the chosen source; either one can be null
                // when storage was unavailable.
                final CloudStorage watchlistCloud = source == ConfigSource.PAPER_CLOUD ? paper : prod;
                if (watchlistCloud != null) {
                    watchlistCloud.download(key, new WatchlistDownloadCallback(prodSettings, callback));
                    runCallback = false;
                } else {
                    AppLog.logAlert(String.format("mapProdToPaper-ConfigMigrationState: failed %s migration since cloud isn't available. ", source));
                }
            } else {
                AppLog.logAlert(String.format("mapProdToPaper-ConfigMigrationState: unknown %s migration", source));
            }
        }

        if (runCallback) {
            callback.run();
        }
    }

    /**
     * Paper settings win when paper has data and prod is empty or the paper file was modified
     * later. For example, paper modified at 2000 and a non-empty prod at 1500 copies
     * PERSISTENT_KEYS. File.lastModified gives 0 for a missing file.
     */
    private void migrateSettings(final PreferencesWrapper prodSettings, final PreferencesWrapper paperSettings, String prodName, String paperName) {
        final String paperPreferencesFilePath = getPreferencesPath(paperName);
        final File paperPrefsFile = new File(paperPreferencesFilePath);
        final String prodPreferencesFilePath = getPreferencesPath(prodName);
        final File prodPrefsFile = new File(prodPreferencesFilePath);

        boolean paperProdMigration = !paperSettings.isEmpty() && (prodSettings.isEmpty() || paperPrefsFile.lastModified() > prodPrefsFile.lastModified());

        if (!paperProdMigration) {
            AppLog.info("mapProdToPaper-ConfigMigrationState: migrating user's settings from PAPER is NOT needed");
        } else {
            AppLog.logWithFlag(String.format("mapProdToPaper-ConfigMigrationState: migrating user's settings from PAPER %s to PROD %s", paperName, prodName), true);
            prodSettings.copyFrom(paperSettings, UserPersistentStorage.PERSISTENT_KEYS);
        }
    }

    /**
     * Download task used only to read a timestamp. Chunks and progress are ignored, and not-found
     * or error report Long.MAX_VALUE through setSize, which subclasses implement to feed the
     * resolver.
     */
    public static abstract class TimestampCallback extends CloudStorage.DownloadTask {

        private final String name;

        TimestampCallback(String name) {
            this.name = name;
        }

        @Override
        protected void onChunk(byte[] chunk) {

        }

        @Override
        protected void onProgress(int percents) {
        }

        @Override
        protected void onComplete() {
            AppLog.logAlert(String.format("mapProdToPaper-ConfigMigrationState: %s onNotFound", name));
            setSize(Long.MAX_VALUE);
        }

        @Override
        protected void onError(String message) {
            AppLog.logAlert(String.format("mapProdToPaper-ConfigMigrationState: %s onFailureInt %s", name, message));
            setSize(Long.MAX_VALUE);
        }

        @Override
        protected String getKey() {
            // The subclasses print this name in their log lines next to the received timestamp.
            return "Last-Modified";
        }
    }

    /**
     * Applies a downloaded cloud watchlist to the target preferences and runs the completion
     * callback on every outcome.
     */
    public static class WatchlistDownloadCallback extends CloudStorage.StorageOperation {

        private final PreferencesWrapper target;
        private final Runnable callback;

        WatchlistDownloadCallback(PreferencesWrapper target, Runnable callback) {
            this.target = target;
            this.callback = callback;
        }

        @Override
        protected void onProgress(int percents) {

        }

        /**
         * Parses the payload as watchlist XML. On success it stores the serialized pages under
         * quotes and sets INITIALIZED_FROM_CLOUD. A parse failure is logged and leaves the target
         * untouched, and the callback still runs.
         */
        @Override
        protected void onChunk(byte[] data) {

            AppLog.info("RemoteWatchListDownloader.onFileDownloadCompleted() payload=" + data);

            Vector watchlists = null;
            try {
                watchlists = QuotesPageManager.parseWatchlistXml(data);
            } catch (Exception e) {
                AppLog.logError("mapProdToPaper-ConfigMigrationState: failed to parse data from cloud" + new String(data), e);
            }

            AppLog.info(" parseWatchlistXml=" + watchlists);
            if (watchlists != null) {
                final String toWrite = QuotePagePersistentItem.serializeItems(watchlists);
                AppLog.info("mapProdToPaper-ConfigMigrationState toWrite=" + toWrite);
                target.putString("quotes", toWrite);
                target.putBoolean("INITIALIZED_FROM_CLOUD", true);
            }

            callback.run();
        }

        /**
         * Not-found and error both end the migration without changing the prod settings.
         */
        @Override
        protected void onComplete() {
            AppLog.logAlert("mapProdToPaper-ConfigMigrationState: Watchlist Download onNotFound");
            callback.run();
        }

        @Override
        protected void onError(String message) {
            AppLog.logAlert(String.format("mapProdToPaper-ConfigMigrationState: WatchlistDownload onFailureInt %s", message));
            callback.run();
        }
    }

    /**
     * Holds the four watchlist timestamps and picks the source whose timestamp is newest by more
     * than the tolerance.
     */
    public static class WatchlistSourceResolver {

        /**
         * A timestamp within this distance of the current maximum counts as equal, so the earlier
         * candidate keeps its place.
         */
        private static long DEFAULT_TOLERANCE = 10000;
        private long paperTimestamp;
        private long paperCloudTimestamp;
        private long prodTimestamp;
        private long liveCloudTimestamp;

        /**
         * Starts from the prod config and checks paper config, paper cloud and live cloud in turn;
         * each replaces the winner only if newer. For example, with prod 1000, paper 5000, paper
         * cloud 20000 and live cloud 25000, paper is only 4000 ahead, so prod stays. Paper cloud
         * is 19000 ahead and wins, and live cloud is only 5000 past it, so PAPER_CLOUD is
         * returned.
         */
        public ConfigSource chooseSource() {
            long maxTimestamp = prodTimestamp;
            ConfigSource result = ConfigSource.LIVE_CONFIG;

            if (!AppLog.isUnsetLong(paperTimestamp) && isNewer(paperTimestamp, maxTimestamp)) {
                maxTimestamp = paperTimestamp;
                result = ConfigSource.PAPER_CONFIG;
            }
            if (!AppLog.isUnsetLong(paperCloudTimestamp) && isNewer(paperCloudTimestamp, maxTimestamp)) {
                maxTimestamp = paperCloudTimestamp;
                result = ConfigSource.PAPER_CLOUD;
            }
            if (!AppLog.isUnsetLong(liveCloudTimestamp) && isNewer(liveCloudTimestamp, maxTimestamp)) {
                maxTimestamp = liveCloudTimestamp;
                result = ConfigSource.LIVE_CLOUD;
            }

            AppLog.info("findNewerWatchlistSource() ret=" + result);
            return result;
        }

        /**
         * An unset second value loses to any first value. Otherwise first must exceed second by
         * more than DEFAULT_TOLERANCE, since && binds tighter than ||.
         */
        private static boolean isNewer(long first, long second) {
            return AppLog.isUnsetLong(second) || Math.abs(first - second) > DEFAULT_TOLERANCE && first > second;
        }
    }

    /**
     * Moves a store saved under the plain login name to the encrypted-name store: its contents are
     * copied into the encrypted wrapper and the plain file is deleted. Nothing is done for a blank
     * name, when only the encrypted file exists, or when both files exist.
     */
    private static void copyUnencryptedConfig(String username) {
        if (AppLog.isBlank(username)) {
            return;
        }

        String plainFileName = getPreferencesPath(username);
        File plainFile = new File(plainFileName);
        String encryptedFileName = StringUtils.encryptString(username);
        File encryptedFile = new File(getPreferencesPath(encryptedFileName));

        if (encryptedFile.exists() && plainFile.exists()) {
            AppLog.logAlert(String.format("ConfigMigrationState: both files with original name and encrypted name exists, skipping copying."));
        } else {
            if (plainFile.exists()) {
                Application app = Providers.getServiceProvider().getApplication();

                PreferencesWrapper
                    plainWrapper = new PreferencesWrapper(UserPersistentStorage.storageName(username), app),
                    encryptedWrapper = new PreferencesWrapper(UserPersistentStorage.storageName(encryptedFileName), app);

                encryptedWrapper.copyFrom(plainWrapper, null);

                // The delete result is only logged; a failed delete leaves both files, and later
                // calls then skip them.
                boolean deleted = plainFile.delete();

                // Only the logging depends on this check; the copy and the delete happen
                // regardless.
                if (AuthConfig.isEnabled()) {
                    AppLog.logWithFlag(String.format("ConfigMigrationState: copied not crypted config data from '%s' to crypted in same folder", plainFileName), true);
                    AppLog.logWithFlag(String.format("ConfigMigrationState:  %s to remove original file '%s' ", deleted ? "succeeded" : "failed", plainFileName), true);
                }
            }
        }
    }
}
