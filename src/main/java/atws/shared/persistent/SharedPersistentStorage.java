/*
 * Acts as the app-wide store that loads many persisted sections from one preferences file when
 * constructed and writes each one back under its own key. Each section object is filled by
 * loadFromStorage and written by saveToStorage. These sections include quotes, messages, dialogs,
 * data availability, SSL status, misc URLs, demo and known users, intro data and four token
 * stores. Some writes are synchronous and some go through the worker thread. Web app files, ads
 * and cached images are kept as files in named subfolders of the app files directory. The single
 * instance is set through the protected setInstance and cleared by destroyInstance, and
 * getInstance returns null in between.
 */
package atws.shared.persistent;

import android.content.Context;

import app.auth.LoginCredentials;
import app.params.Encodable;
import app.params.Loadable;
import app.params.ParamMap;

import app.core.AppLog;
import app.core.AsyncLogger;
import app.core.ChangeTrackingList;

import atws.shared.analytics.IntroDefinition;
import atws.shared.analytics.IntroStorage;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.MiscUrlsChecker;
import atws.shared.app.WorkerThread;
import atws.shared.auth.token.StoreTokenManager;
import atws.shared.connection.AppFacade;
import atws.shared.connection.Providers;
import atws.shared.ui.QuoteHeaderView;
import atws.shared.ui.table.BaseLayoutManager;

import com.connection.auth2.LoadedTokenData;

import app.prompt.ContractSpec;

import data.contracts.ContractKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SharedPersistentStorage extends BasePersistentStorage implements PersistentStorage {
    /**
     * Not assigned by the constructor, so getInstance stays null until a subclass calls
     * setInstance.
     */
    private static SharedPersistentStorage instance;
    /**
     * Read by initFeatureIntro and written by flushAll under "feature_intro". The constructor does
     * not call initFeatureIntro.
     */
    private final FeatureIntroManager storageHelper = FeatureIntroManager.getInstance();
    /**
     * The dirty flag tells whether the in-memory pages differ from what was last written.
     * saveQuotePages swaps this reference on the worker thread.
     */
    protected ChangeTrackingList<QuotePagePersistentItem> quotes = new ChangeTrackingList<>();
    /**
     * Maps a contract spec string to its parsed key. getKeyedValue fills it and persist empties
     * it.
     */
    private final Map<String, ContractKey> contractCache = new HashMap<>();
    /**
     * Session messages, written under "messages" by reset.
     */
    private final ParamMap messagesStorage = new ParamMap() {
        @Override
        protected ParamMap.ParamParser getPairParser() {
            return ParamMap.plainParser;
        }
    };
    /**
     * Dialog state, written under "dialogs" by load.
     */
    private final ParamMap dialogsStorage = new ParamMap() {
        @Override
        protected ParamMap.ParamParser getPairParser() {
            return ParamMap.plainParser;
        }
    };
    private final DataAvailabilityList dataAvailability = new DataAvailabilityList();
    private final ConmanSslStatusStore sslStorage = new ConmanSslStatusStore();
    private final MiscUrlStorage miscUrlsStorage = new MiscUrlStorage();
    private final DemoEmailsStorage demoStorage = new DemoEmailsStorage();
    private final KnownUsersStorage knownUsersStorage = new KnownUsersStorage();
    private final IntroStorage<IntroDefinition> newIntroStorage = new IntroStorage<>();
    /**
     * Maps a web app file key to the path recorded for it, stored encoded under "web_app_files".
     */
    private final ParamMap webAppFiles = new ParamMap() {
        @Override
        protected ParamMap.ParamParser getPairParser() {
            return ParamMap.plainParser;
        }
    };
    /**
     * Each token store's callback writes that store under the same key its init method loads from.
     * As a result, every storeToken call is persisted at once.
     */
    private final TokenStorage defaultTokenStorage = new TokenStorage("", new Runnable() {
        @Override
        public void run() {
            saveToStorage(defaultTokenStorage, "");
        }
    });
    private final TokenStorage stTokenStorage = new TokenStorage(StoreTokenManager.logPrefix, new Runnable() {
        @Override
        public void run() {
            saveToStorage(stTokenStorage, "st_storage");
        }
    });
    private final TokenStorage2 pstStorage = new TokenStorage2("", new Runnable() {
        @Override
        public void run() {
            saveToStorage(pstStorage, "pst_storage");
        }
    });
    private final TokenStorage sstTokenStorage = new TokenStorage("", new Runnable() {
        @Override
        public void run() {
            saveToStorage(sstTokenStorage, "sst_storage");
        }
    });

    /**
     * The single preferences file that every key in this class reads from and writes to.
     */
    protected final PreferencesWrapper storage2;
    private final Context appContext;

    /**
     * The order matters: ApplicationSettings.init must run before initUserSettings and
     * initPstStorage read ApplicationSettings.instance, and storage2 must exist before any section
     * loads.
     */
    protected SharedPersistentStorage(Context context) {
        appContext = context;
        ApplicationSettings.init(appContext);
        storage2 = new PreferencesWrapper("atws.app.persistance.storage", appContext);
        loadQuotes();
        initMessages();
        initDialogs();
        initDataAvailability();
        initConmanSsl();
        loadLayouts();
        initMiscUrls();
        initDemo();
        initKnownUsers();
        loadWebAppFiles();
        initDefaultToken();
        initStToken();
        initPstStorage();
        initSstStorage();
        initUserSettings();
        initNewIntro();
    }

    public static SharedPersistentStorage getInstance() {
        return instance;
    }

    @Override
    public List<QuotePagePersistentItem> getQuotePages() {
        return quotes;
    }

    @Override
    public ParamMap buildTaggedData() {
        return dialogsStorage;
    }

    @Override
    public ParamMap getTaggedData() {
        return messagesStorage;
    }

    @Override
    protected PreferencesWrapper getStorage() {
        return storage2;
    }

    protected static void setInstance(SharedPersistentStorage i) {
        AppLog.logWithFlag("SharedPersistentStorage.instance(): " + i, true);
        instance = i;
    }

    public static void destroyInstance() {
        AppLog.logWithFlag("SharedPersistentStorage.destroy(): " + instance, true);
        instance = null;
    }

    /**
     * When the key is absent or empty, the map stays empty.
     */
    private void loadWebAppFiles() {
        String content = storage2.getString("web_app_files");
        if (AppLog.isNotEmpty(content))
            webAppFiles.load(content);
    }


    /**
     * The trade-button default is set only when no value is stored, so an earlier user choice
     * survives. A new-user startup always turns the IbKey nav menu entry off.
     */
    protected void initUserSettings() {
        if (!ApplicationSettings.instance.hasKey("TRADE_BUTTON_SELL_BUY")) {
            boolean value = BaseTwsPlatform.matchesHost("");
            ApplicationSettings.instance.setTradeButtonSellBuy(value);
        }
        if (BaseTwsPlatform.getStartupMode() == BaseTwsPlatform.StartupMode.NEW_USER)
            ApplicationSettings.instance.setIbKeyInNavmenu(false);

    }

    /**
     * Layouts are reset first, so an empty entry leaves the manager reset instead of holding
     * layouts from an earlier load.
     */
    public void loadLayouts() {
        BaseLayoutManager.resetLayouts();
        String content = storage2.getString("layouts");
        if (!AppLog.isEmpty(content)) {
            BaseLayoutManager.loadLayouts(content);
        } else {
            AppLog.logWithFlag("'" + "layouts" + "' storage is empty", true);
        }
    }

    /**
     * An empty serialization is not written, so the previously stored layouts remain.
     */
    public void saveLayouts() {
        BaseLayoutManager manager = BaseLayoutManager.getInstance();
        String data = manager.serializeLayouts();
        if (AppLog.isNotEmpty(data)) {
            storage2.putString("layouts", data);
        }
    }

    /**
     * The string's bytes, in the platform default charset, become the file content.
     */
    public void writeWebAppFile(String key, String filePath, String imageUrl) {
        writeWebAppFile(key, filePath, imageUrl.getBytes());
    }

    /**
     * The file named by key is written first. The path map is updated and persisted only if that
     * write succeeds. An IOException is logged and not rethrown. The stored path is the caller's
     * value, not the file's location.
     */
    public void writeWebAppFile(String key, String path, byte[] data) {
        try {
            File dir = getStorageDir(appContext, "atws.app.web_app_storage");
            File fullPath = new File(dir, key);
            writeFileBytes(data, fullPath);
            webAppFiles.put(key, path);
            String content = webAppFiles.encode();
            storage2.putString("web_app_files", content);
        } catch (IOException e) {
            AppLog.logError("Error saving file: name=" + key + ": " + e, e);
        }
    }

    /**
     * Reads the whole file as a default-charset string. It throws FileNotFoundException when the
     * file is missing.
     */
    public String readWebAppFile(String key) throws IOException {
        File dir = getStorageDir(appContext, "atws.app.web_app_storage");
        File imageFile = new File(dir, key);
        return new String(readFileBytes(imageFile));
    }

    /**
     * Returns a file URL only for an existing file. It returns null when the file is missing or
     * the folder cannot be created.
     */
    public String getWebAppFileUrl(String key) {
        try {
            File dir = getStorageDir(appContext, "atws.app.web_app_storage");
            File imageFile = new File(dir, key);
            if (imageFile.exists()) {
                return "file:///" + imageFile.getAbsolutePath();
            }
            return null;
        } catch (IOException e) {
            AppLog.logError("error loading image: " + e, e);
            return null;
        }
    }

    /**
     * Returns the path recorded by writeWebAppFile, not the location of the stored file.
     */
    public String getWebAppFilePath(String key) {
        return (String) webAppFiles.get(key);
    }

    /**
     * clearDirty runs after the pages are added, so freshly loaded pages are not saved again by
     * runWhenReady.
     */
    private void loadQuotes() {
        quotes.clear();
        String content = storage2.getString("quotes");
        if (!AppLog.isEmpty(content)) {
            List<QuotePagePersistentItem> data = QuotePagePersistentItem.parseItems(content);
            quotes.addAll(data);
            quotes.clearDirty(); // mark as persisted
        } else {
            AppLog.logWithFlag("'" + "quotes" + "' storage is empty", true);
        }
    }

    /**
     * When nothing changed, r runs at once on the calling thread. Otherwise the pages are saved
     * first and r runs on the worker thread after the write. A null r is allowed.
     */
    @Override
    public void runWhenReady(final Runnable r) {
        if (!quotes.isDirty()) {
            if (r != null) {
                r.run();
            }
            return;
        }
        saveQuotePages(quotes, r);
    }

    /**
     * Saves a copy of the given items on the worker thread and replaces the current list with it.
     */
    @Override
    public void saveQuotePages(final List<QuotePagePersistentItem> what, final Runnable cb) {
        // Each item is copied through its copy constructor, so later edits to the caller's list do
        // not reach the saved pages. The copy is marked clean because it is about to be written.
        final ChangeTrackingList<QuotePagePersistentItem> copy = new ChangeTrackingList<>();
        for (QuotePagePersistentItem i : what) {
            copy.add(new QuotePagePersistentItem(i));
        }
        copy.clearDirty();
        WorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                // The swap happens on the worker thread, so getQuotePages returns the old list
                // until this task runs.
                quotes = copy;
                String s = QuotePagePersistentItem.serializeItems(quotes);
                // An empty serialization leaves the stored "quotes" value untouched.
                if (AppLog.isNotEmpty(s)) {
                    storage2.putString("quotes", s);
                }
                if (cb != null) {
                    cb.run();
                }
            }
        });
    }

    @Override
    public byte[] loadEncrypted(String name, boolean bundle) {
        // bundle selects the primary or the secondary ads folder. A missing file gives null, and
        // an I/O failure is logged and also gives null.
        String folderKey = bundle ? "atws.app.ads_storage" : "atws.app.ads_storage_secondary";
        try {
            return loadFileFromDir(appContext, name, folderKey);
        } catch (IOException e) {
            AppLog.logError("error loading image: " + e, e);
            return null;
        }
    }

    private static byte[] loadFileFromDir(Context appContext, String fileName, String storageKey) throws IOException {
        File dir = getStorageDir(appContext, storageKey);
        File imageFile = new File(dir, fileName);
        // A missing file gives null instead of an exception.
        return imageFile.exists() ? readFileBytes(imageFile) : null;
    }

    /**
     * Reads 128-byte chunks until read returns -1, then returns the collected bytes. The stream is
     * closed in finally, even when a read fails.
     */
    private static byte[] readFileBytes(File imageFile) throws IOException {
        FileInputStream in = new FileInputStream(imageFile);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[128];

            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }

            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Overwrites any image already stored under the same name in the cached image folder.
     */
    public void saveCachedImage(String name, byte[] data) throws IOException {
        File dir = getStorageDir(appContext, "cached_image_storage");
        File imageFile = new File(dir, name);
        writeFileBytes(data, imageFile);
    }

    /**
     * Unlike loadEncrypted, this throws when the file does not exist.
     */
    public byte[] loadCachedImage(String name) throws IOException {
        File dir = getStorageDir(appContext, "cached_image_storage");
        File imageFile = new File(dir, name);
        return readFileBytes(imageFile);
    }

    /**
     * Returns the result of File.delete, which is false when no such file exists.
     */
    public boolean deleteCachedImage(String name) throws IOException {
        File dir = getStorageDir(appContext, "cached_image_storage");
        return new File(dir, name).delete();
    }

    /**
     * FileOutputStream truncates an existing file, so the file ends up holding exactly data.
     */
    private static void writeFileBytes(byte[] data, File imageFile) throws IOException {
        FileOutputStream os = new FileOutputStream(imageFile);
        try {
            os.write(data);
            os.flush();
        } finally {
            os.close();
        }
    }

    private static File getStorageDir(Context appContext, String name) throws IOException {
        return getOrCreateStorageDir(appContext, name, true);
    }

    /**
     * Creates the folder and any missing parents. If creation fails, an IOException naming the
     * root folder is thrown. getStorageDir always passes true.
     */
    private static File getOrCreateStorageDir(Context appContext, String name, boolean tryCreate) throws IOException {
        File rootDir = appContext.getFilesDir();
        File dir = new File(rootDir, name);
        if (!dir.exists() && tryCreate) {
            boolean ok = dir.mkdirs();
            if (!ok) {
                throw new IOException("unable to create storage dir: " + rootDir.getCanonicalPath());
            }
        }
        return dir;
    }

    private void initDataAvailability() {
        loadFromStorage(dataAvailability, "data_availability");
    }

    /**
     * Writes the data availability list and then logs its entries.
     */
    @Override
    public void save() {
        saveToStorage(dataAvailability, "data_availability");
        logDataAvailability("MD Availability delayed data acceptance save:");
    }

    @Override
    public void compact() {
        logDataAvailability("MD Availability delayed data acceptance state:");
    }

    /**
     * Joins each item's fields with commas, or logs "empty" when there are no items.
     */
    private void logDataAvailability(String prefix) {
        StringBuilder sb = new StringBuilder();
        for (DataAvailabilityItem i : dataAvailability.getItems()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(i.formatFields());
        }
        AppLog.logWithFlag(prefix + (sb.length() > 0 ? sb.toString() : "empty"), true);
    }

    /**
     * Changes memory only; the list is written later by save.
     */
    @Override
    public void setDataAvailability(String accountId, String conId, boolean paid) {
        dataAvailability.add(new DataAvailabilityItem(accountId, conId, paid));
    }

    @Override
    public boolean isDataAvailable(String accountId, String conId) {
        // An unknown account and contract pair counts as not available.
        DataAvailabilityItem item = findDataAvailability(accountId, conId);
        return item != null ? item.isAllowed() : false;
    }

    @Override
    public DataAvailabilityItem findDataAvailability(String accountId, String conId) {
        // Returns null when there is no user store. In read-only auth mode it returns
        // DataAvailabilityItem.EMPTY before the list is searched.
        PersistentStore userPs = UserPersistentStorage.getStore();
        if (userPs == null) {
            AppLog.logAlert("Error: no UserPersistentStorage");
            return null;
        }
        if (app.control.Control.getInstance().stopAuth().isReadOnly()) {
            return DataAvailabilityItem.EMPTY;
        }
        return dataAvailability.find(accountId, conId);
    }


    private void initMessages() {
        loadFromStorage(messagesStorage, "messages");
    }

    private void initDialogs() {
        loadFromStorage(dialogsStorage, "dialogs");
    }

    /**
     * Writes the dialogs map to preferences.
     */
    @Override
    public void load() {
        saveToStorage(dialogsStorage, "dialogs");
    }

    /**
     * Writes the messages map to preferences.
     */
    @Override
    public void reset() {
        saveToStorage(messagesStorage, "messages");
    }

    /**
     * Clears both maps in memory, writes them both empty, then resets the app facade if one
     * exists. Any exception is logged, so resetSession in BasePersistentStorage always continues
     * to the user store.
     */
    public void resetMessagesAndDialogs() {
        try {
            messagesStorage.clear();
            dialogsStorage.clear();
            reset();
            load();
            AppFacade appFacade = Providers.getAppFacade();
            if (appFacade != null) {
                appFacade.resetState();
            }
        } catch (Exception e) {
            AsyncLogger.describeThrowable(e);
        }
    }

    /**
     * Records the key with an empty value in the messages map and writes the map at once.
     */
    @Override
    public void setSessionKey(String key) {
        getTaggedData().put(key, "");
        reset();
    }

    @Override
    public boolean isLoaded() {
        // True when a read-only user name is stored.
        return AppLog.isNotEmpty(ApplicationSettings.instance.getRoUname());
    }

    /**
     * The permanent token is cleared only when it is valid, and the log shows whether that
     * happened.
     */
    @Override
    public void commit() {
        boolean hasPermanent = pstStorage.isTokenValid();
        if (hasPermanent) {
            pstStorage.clearToken();
        }
        AppLog.logWithFlag("Permanent cleared:" + hasPermanent, true);
    }

    /**
     * First clears the permanent token through commit, then clears the read-only user name and the
     * read-only login flag.
     */
    @Override
    public void refresh() {
        commit();
        ApplicationSettings.instance.setRoUname(null);
        ApplicationSettings.instance.setEnableReadOnlyLogin(false);
    }

    @Override
    public boolean isFirstRun() {
        return false;
    }

    private void initDefaultToken() {
        loadFromStorage(defaultTokenStorage, "");
    }

    @Override
    public TokenStorage getUserSettings() {
        return defaultTokenStorage;
    }

    private void initStToken() {
        loadFromStorage(stTokenStorage, "st_storage");
    }

    @Override
    public TokenStorage getDisplaySettings() {
        return stTokenStorage;
    }

    /**
     * Entries marked for removal are cleared right after loading. A "raw_data" file in the files
     * directory is migrated only when no valid token is stored and both its bytes and the
     * read-only user name are non-empty. storeToken then writes the result through the callback.
     * Only the branch where a valid token already exists deletes the file. Any Throwable is
     * logged, so construction continues.
     */
    private void initPstStorage() {
        loadFromStorage(pstStorage, "pst_storage");
        pstStorage.clearMarkedForRemoving();
        try {
            // a leftover PST key file is migrated into the key store when no valid token is stored yet, otherwise removed
            final File pstKeyFile = new File(appContext.getFilesDir().getAbsolutePath() + "/raw_data");
            if (pstKeyFile.exists() && !pstStorage.isTokenValid()) {
                final byte[] rawPstToken = readFileBytes(pstKeyFile);
                final String userName = ApplicationSettings.instance.getRoUname();
                if (rawPstToken != null && rawPstToken.length > 0 && AppLog.isNotEmpty(userName)) {
                    final LoadedTokenData currentKeyToken = BaseClient.getInstance().getPreferences().createTokenData(rawPstToken, userName);
                    pstStorage.storeToken(currentKeyToken);
                    AppLog.info(String.format("SharedPersistentStorage.initPstStorage: successfully migrated \"%s\" into key store.", currentKeyToken));
                } else {
                    AppLog.logAlert(String.format("SharedPersistentStorage.initPstStorage: failed to migrate PST key - %s",
                            (AppLog.isEmpty(userName)) ? "RO user is missing" : "file exists but data is missing"));
                }
            } else if (pstKeyFile.exists()) {
                pstKeyFile.delete();
            }
        } catch (Throwable t) {
            AppLog.logError("SharedPersistentStorage.initPstStorage: failed to migrate PST key due file reading error", t);
        }
    }

    @Override
    public TokenStorage2 getAlerts() {
        return pstStorage;
    }

    private void initSstStorage() {
        loadFromStorage(sstTokenStorage, "sst_storage");
    }

    @Override
    public TokenStorage getNotifications() {
        return sstTokenStorage;
    }

    /**
     * Encodes the section and puts the text under key. Callers choose whether this runs on the
     * worker thread.
     */
    protected void saveToStorage(final Encodable e, final String key) {
        putStorageValue(e.encode(), key);
    }

    protected void putStorageValue(final String value, final String key) {
        storage2.putString(key, value);
    }

    /**
     * An absent or empty entry leaves p as it was and is only logged.
     */
    protected void loadFromStorage(Loadable p, String key) {
        String content = storage2.getString(key);
        if (AppLog.isNotEmpty(content)) {
            p.load(content);
        } else {
            AppLog.logWithFlag("'" + key + "' storage is empty", true);
        }
    }

    /**
     * Null or empty specs give null. Otherwise the same spec string returns the same cached key
     * object until persist clears the cache. For example, a second call with an identical spec
     * skips parsing.
     */
    public ContractKey getKeyedValue(final String specString) {
        if (AppLog.isEmpty(specString)) {
            return null;
        }
        ContractKey key = contractCache.get(specString);
        if (key == null) {
            int conId = ContractSpec.parseConid(specString);
            String route = ContractSpec.extractRoute(specString);
            key = new ContractKey(conId, route);
            contractCache.put(specString, key);
        }
        return key;
    }

    /**
     * Only empties the contract key cache.
     */
    public void persist() {
        contractCache.clear();
    }

    @Override
    public int getQuotePageIndex() {
        return ApplicationSettings.instance.getQuotesPageIndex();
    }

    @Override
    public void setQuotePageIndex(int v) {
        ApplicationSettings.instance.setQuotesPageIndex(v);
    }

    /**
     * Reports initialized unless the reset-quotes flag is set. clearCaches clears that flag.
     */
    @Override
    public boolean isInitialized() {
        return !ApplicationSettings.instance.isResetQuotes();
    }

    @Override
    public void clearCaches() {
        ApplicationSettings.instance.setResetQuotes(false);
    }

    protected void initFeatureIntro() {
        loadFromStorage(storageHelper, "feature_intro");
    }

    @Override
    public void flushAll() {
        saveToStorage(storageHelper, "feature_intro");
    }

    private void initConmanSsl() {
        loadFromStorage(sslStorage, "conman_ssl");
    }

    public void saveConmanSsl() {
        saveToStorage(sslStorage, "conman_ssl");
    }

    /**
     * Every status change is written at once.
     */
    @Override
    public void putSslStatus(long timestamp, String urlsKey, MiscUrlsChecker.SslStatus status) {
        sslStorage.putStatus(timestamp, urlsKey, status);
        saveConmanSsl();
    }

    /**
     * A null key gives false and an unknown key gives true. Otherwise the result is whether the
     * stored SSL state is enabled.
     */
    @Override
    public boolean containsKey(String urlsKey) {
        if (urlsKey == null) {
            return false;
        }
        ConmanSslStatusStore.SslStatusEntry sslStatus = sslStorage.findStatus(urlsKey);
        return sslStatus != null ? sslStatus.getSslState().isEnabled() : true;
    }

    @Override
    public ConmanSslStatusStore.SslStatusEntry findSslStatus(String urlsKey) {
        return sslStorage.findStatus(urlsKey);
    }

    /**
     * Returns the encoded text of the SSL status store.
     */
    @Override
    public String getAccountId() {
        return sslStorage.encode();
    }

    /**
     * Empties the SSL status store and writes it.
     */
    public void resetConnectionSettings() {
        sslStorage.clear();
        saveConmanSsl();
    }

    private void initMiscUrls() {
        loadFromStorage(miscUrlsStorage, "miscUrls");
    }

    /**
     * The URLs change in memory at once, but the write happens later on the worker thread.
     */
    @Override
    public void putAll(Map urls) {
        miscUrlsStorage.setUrls(urls);
        WorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                saveToStorage(miscUrlsStorage, "miscUrls");
            }
        });
    }

    @Override
    public Map getAllValues() {
        return miscUrlsStorage.getUrls();
    }

    public String getMiscUrl(String name) {
        return miscUrlsStorage.getUrl(name);
    }

    public String getMiscUrlsDefault() {
        return miscUrlsStorage.getPassResetUrl();
    }

    /**
     * Writes its argument as the "TIME_ZONE" value, which getSerialized reads back.
     */
    @Override
    public void removeKey(String key) {
        storage2.putString("TIME_ZONE", key);
    }

    @Override
    public String getSerialized() {
        return storage2.getString("TIME_ZONE");
    }

    /**
     * Falls back in order: the stored "log_upload" URL, then MiscUrlStorage.getWbUrl, then the
     * default. It works even when no instance exists.
     */
    public static String getLogUploadUrl() {
        SharedPersistentStorage i = SharedPersistentStorage.getInstance();
        String url = i == null ? null : i.miscUrlsStorage.getUrl("log_upload");
        if (AppLog.isEmpty(url)) {
            url = AppLog.isEmpty(MiscUrlStorage.getWbUrl()) ? getDefaultLogUploadUrl() : MiscUrlStorage.getWbUrl();
        }
        return url;
    }

    /**
     * Makes sure ApplicationSettings is initialized before returning the fixed default.
     */
    public static String getDefaultLogUploadUrl() {
        ApplicationSettings.instance.ensureInitialized();
        return "https://misc.tradeapp.example/java/tws/log/loguploadbundle.pl";
    }

    private void initDemo() {
        loadFromStorage(demoStorage, "demo");
    }

    private void initKnownUsers() {
        loadFromStorage(knownUsersStorage, "known_users");
    }

    /**
     * The demo store is replaced by a list of zero or one login, so a null login clears it. The
     * write happens on the worker thread.
     */
    public void saveDemoAccount(final LoginCredentials login) {
        List<LoginCredentials> logins = new ArrayList<>();
        if (login != null) logins.add(login);
        demoStorage.setEmails(logins);
        WorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                saveToStorage(demoStorage, "demo");
            }
        });
    }

    /**
     * Returns the first stored login, or null when there is none.
     */
    public LoginCredentials getDemoAccount() {
        List<LoginCredentials> logins = demoStorage.getEmails();
        if (AppLog.isEmptyList(logins)) return null;
        return logins.get(0);
    }

    /**
     * When setEmail returns true, the current first demo account is saved again, which also writes
     * the storage.
     */
    public void removeDemoAccount(LoginCredentials login) {
        if (demoStorage.setEmail(login)) {
            saveDemoAccount(getDemoAccount());
        }
    }

    public Boolean isFirstTimeDemo() {
        return getDemoAccount() == null;
    }

    public String getDemoValue(String name) {
        return demoStorage.findValue(name);
    }

    /**
     * The user is added in memory at once and persisted later on the worker thread.
     */
    public void saveKnownUser(final KnownUsersStorage.UserGroup user) {
        knownUsersStorage.addUser(user);
        WorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                saveToStorage(knownUsersStorage, "known_users");
            }
        });
    }

    public boolean isUnknownUser(KnownUsersStorage.UserGroup user) {
        return knownUsersStorage.findUser(user) == null;
    }

    /**
     * The list is cleared in memory at once, and the stored entry is overwritten with an empty
     * value on the worker thread.
     */
    public void clearKnownUsers() {
        knownUsersStorage.getItems().clear();
        WorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                putStorageValue("", "known_users");
            }
        });
    }

    @Override
    public void setColumnLayout(QuoteHeaderView.ScrollState value) {
        storage2.putBoolean("scrollable_price_panel_expanded", value.expanded);
        storage2.putInt("scrollable_price_panel_position", value.position);
    }

    /**
     * When nothing is stored, the state defaults to expanded with position 0.
     */
    @Override
    public QuoteHeaderView.ScrollState getColumnLayout() {
        boolean expanded = storage2.getBoolean("scrollable_price_panel_expanded", true);
        int position = storage2.getInt("scrollable_price_panel_position", 0);
        return new QuoteHeaderView.ScrollState(expanded, position);
    }

    private void initNewIntro() {
        String newIntroJson = storage2.getString("NEW_INTRO_STORAGE_ID");
        AppLog.info("UserPersistentStorage.initNewIntro() content=" + newIntroJson);
        // An empty entry leaves the intro storage unchanged.
        if (!AppLog.isEmpty(newIntroJson)) {
            newIntroStorage.load(newIntroJson);
        }
    }

    /**
     * Changes memory only. saveNewIntroItems is the method that also writes.
     */
    public void setNewIntroItems(List<IntroDefinition> items) {
        newIntroStorage.loadAll(items);
    }

    /**
     * The items are replaced at once, but encoding happens when the worker task runs, so it
     * captures the state at that time.
     */
    public void saveNewIntroItems(List<IntroDefinition> items) {
        newIntroStorage.replaceAll(items);
        WorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                String encoded = newIntroStorage.encode();
                AppLog.info("Saving saveNewIntro: " + encoded);
                storage2.putString("NEW_INTRO_STORAGE_ID", encoded);
            }
        });
    }

}
