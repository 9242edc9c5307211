/*
 * Keeps the app's persistent preferences as typed key/value pairs on top of PreferencesWrapper,
 * reached through the static instance that init creates. Most members are a getter and setter pair
 * over one string key. A few members derive or reshape values: they move legacy credential keys,
 * encrypt user names, pick a default tick color scheme, store three-state booleans as strings,
 * choose a redirect key per facade mode and copy lite flags from AllowedFeatures. init must run
 * before anything reads instance, and ensureInitialized should run before the user names are read.
 * Several AppSettings overrides read keys named unlike the method, so the key string, not the
 * method name, is what links a getter to its setter.
 */
package atws.shared.persistent;

import android.content.Context;

import app.control.AllowedFeatures;
import app.control.Control;
import app.core.AppLog;
import app.core.NetworkIdentity;
import app.core.StringUtils;
import app.portfolio.PortfolioSorting;
import atws.shared.activity.login.LanguageHelper;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.connection.AppFacade;
import com.ib.settings.AppSettings;
import session.SessionStateBase;

/**
 * One object holds every setting, and each call goes straight to the underlying preferences with
 * no cached copy. Two methods can therefore share state only through a common key, as isPinEnabled
 * and isIbKeyQaMode both do with IB_KEY_QA_MODE.
 */
public class ApplicationSettings extends PreferencesWrapper implements AppSettings {
    /**
     * Stays null until init runs. The field is public and not final, so code that reads it before
     * init receives null.
     */
    public static ApplicationSettings instance;

    /**
     * Creates the instance only on the first call. Later calls are ignored even when they pass a
     * different Context, so the first Context passed decides the backing storage.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new ApplicationSettings(context);
        }
    }

    /**
     * The constructor is protected so that subclasses can reuse the key handling. The Context is
     * passed unchanged to PreferencesWrapper.
     */
    protected ApplicationSettings(Context context) {
        super(context);
    }

    /**
     * Returns the literal key under which getRoUname and setRoUname keep the encrypted read-only
     * user name, not a stored value.
     */
    public static String getEditor() {
        return "RO_UNAME";
    }

    /**
     * Moves each legacy plaintext key into its encrypted key and then deletes the legacy key. For
     * example, if USERNAME holds "abc" and NetworkIdentity has an instance, UNAME receives
     * encryptWithMac("abc") and USERNAME is removed. A second call then finds no legacy key and
     * changes nothing.
     */
    public void migrateCredentials() {
        if (hasKey("USERNAME")) {
            final String us = getString("USERNAME");
            // The value is copied only when AppLog reports it non-empty and a NetworkIdentity
            // instance exists. In every other case the remove below still runs, so that value is
            // dropped rather than kept for a later try.
            if (AppLog.isNotEmpty(us) && NetworkIdentity.getInstance() != null) {
                setUname(us);
            }
            remove("USERNAME");
        }
        // RO_USER goes through the same steps as USERNAME, but its value lands in RO_UNAME by way
        // of setRoUname.
        if (hasKey("RO_USER")) {
            final String us = getString("RO_USER");
            if (AppLog.isNotEmpty(us) && NetworkIdentity.getInstance() != null) {
                setRoUname(us);
            }
            remove("RO_USER");
        }
    }

    /**
     * Brings the stored values to their current form (the legacy credential keys moved) before
     * they are read; running it again finds nothing left to move.
     */
    public void ensureInitialized() {
        // Its only step is the credential migration, so it costs a key lookup or two per call and
        // is safe to call often.
        migrateCredentials();
    }

    /**
     * Only a NEW_USER startup can write a tick scheme. Every other mode leaves whatever scheme is
     * already stored.
     */
    public void onLoginModeChanged(BaseTwsPlatform.StartupMode startupMode) {
        applyDefaultTickColors(startupMode == BaseTwsPlatform.StartupMode.NEW_USER);
    }

    private void applyDefaultTickColors(boolean isNewUser) {
        // If it is a new user and schema is not saved then save the default color-schema
        if (isNewUser && !hasKey("TICK_COLORS_SCHEMA")) {
            // Once this branch is reached, the choice depends only on
            // LanguageHelper.isChineseOrJapanese: true gives INVERSE and false gives REGULAR.
            // Because of the hasKey guard above, a scheme that is already saved is never
            // overwritten.
            setTickColorsSchema(isNewUser && LanguageHelper.isChineseOrJapanese()
                                ? TickColorScheme.INVERSE : TickColorScheme.REGULAR);
        }
    }

    public boolean isBasicDisplayMode() {
        // The default is false, so a fresh install starts outside basic display mode.
        return getBoolean("BASIC_DISPLAY_MODE", false);
    }

    public void setBasicDisplayMode(boolean isBasic) {
        putBoolean("BASIC_DISPLAY_MODE", isBasic);
    }

    public boolean isTradeButtonSellBuy() {
        // This read uses the one-argument getBoolean, so the value for an absent key comes from
        // PreferencesWrapper rather than from here.
        return getBoolean("TRADE_BUTTON_SELL_BUY");
    }

    /**
     * The setter is package-private, so only code in atws.shared.persistent can change this flag.
     */
    void setTradeButtonSellBuy(boolean flag) {
        putBoolean("TRADE_BUTTON_SELL_BUY", flag);
    }

    public String getChartPeriod() {
        // Returns "2h" when nothing is stored. Because the setter removes the key for an empty
        // value, calling setChartPeriod("") makes the next read return "2h" again.
        return getStringOrDefault("CHART_PERIOD", "2h");
    }

    public void setChartPeriod(String value) {
        // putOrRemove stores a non-empty period and deletes the key for an empty one, so an empty
        // string is never persisted.
        putOrRemove("CHART_PERIOD", value);
    }

    public String getConverterChartPeriod() {
        // There is no default here, unlike CHART_PERIOD. The setter still removes the key on empty
        // input, so the result depends on what getString returns for a missing key.
        return getString("CONVERTER_CHART_PERIOD");
    }

    public void setConverterChartPeriod(String value) {
        putOrRemove("CONVERTER_CHART_PERIOD", value);
    }

    public String getDefaultFullChartPeriod() {
        // Like CHART_PERIOD, this falls back to "2h" and its setter removes the key on empty
        // input.
        return getStringOrDefault("DEFAULT_FULL_CHART_PERIOD", "2h");
    }

    public void setDefaultFullChartPeriod(String value) {
        putOrRemove("DEFAULT_FULL_CHART_PERIOD", value);
    }

    public String getChartPeriodChanger() {
        // The getter has no default. Its setter, just below, removes the key for an empty value.
        return getString("CHART_PERIOD_CHANGER");
    }

    public void setChartPeriodChanger(String String) {
        putOrRemove("CHART_PERIOD_CHANGER", String);
    }

    public boolean isAskIbotInOe() {
        // Defaults to true, so the prompt is shown until a user turns it off.
        return getBoolean("ASK_IBOT_IN_OE", true);
    }

    public void setAskIbotInOe(boolean flag) {
        putBoolean("ASK_IBOT_IN_OE", flag);
    }

    public boolean isPortfolioShowZeroPositions() {
        // Defaults to false, so positions of zero size are hidden until enabled.
        return getBoolean("PORTFOLIO_SHOW_ZERO_POSITIONS", false);
    }

    public void setPortfolioShowZeroPositions(boolean flag) {
        putBoolean("PORTFOLIO_SHOW_ZERO_POSITIONS", flag);
    }

    public boolean isOrderEditAccountData() {
        return getBoolean("ORDER_EDIT_ACCOUNT_DATA", true);
    }

    public void setOrderEditAccountData(boolean flag) {
        putBoolean("ORDER_EDIT_ACCOUNT_DATA", flag);
    }

    public String getChartBarSize() {
        // The setter below removes the key on an empty value, so an empty bar size never reaches
        // storage.
        return getString("CHART_BAR_SIZE");
    }

    public void setChartBarSize(String value) {
        putOrRemove("CHART_BAR_SIZE", value);
    }

    public String getChartType() {
        return getString("CHART_TYPE");
    }

    public void setChartType(String value) {
        // Unlike the chart period setters, this uses putString, so an empty chart type is written
        // as is rather than removing the key.
        putString("CHART_TYPE", value);
    }

    public boolean isChartAnnotations() {
        return getBoolean("CHART_ANNOTATIONS");
    }

    public void setChartAnnotations(boolean value) {
        putBoolean("CHART_ANNOTATIONS", value);
    }

    public boolean isChartStudies() {
        return getBoolean("CHART_STUDIES");
    }

    public void setChartStudies(boolean value) {
        putBoolean("CHART_STUDIES", value);
    }

    public String getChartStudyConfig() {
        return getString("CHART_STUDY_CONFIG");
    }

    public void setChartStudyConfig(String configName) {
        // The study config name is stored verbatim. It shares no key with CHART_STUDY_GROUP_CONFIG
        // or CHART_USER_STUDIES_CONFIG.
        putString("CHART_STUDY_CONFIG", configName);
    }

    public String getChartStudyGroupConfig() {
        return getString("CHART_STUDY_GROUP_CONFIG");
    }

    public void setChartStudyGroupConfig(String configName) {
        putString("CHART_STUDY_GROUP_CONFIG", configName);
    }

    public boolean isFirstChartStudyPreselected() {
        return getBoolean("FIRST_CHART_STUDY_PRESELECTED");
    }

    public void setFirstChartStudyPreselected(boolean flag) {
        putBoolean("FIRST_CHART_STUDY_PRESELECTED", flag);
    }

    public String getChartUserStudiesConfig() {
        return getString("CHART_USER_STUDIES_CONFIG");
    }

    public void setChartUserStudiesConfig(String configName) {
        putString("CHART_USER_STUDIES_CONFIG", configName);
    }

    public boolean isChartIndicators() {
        // Defaults to true, so indicators are shown until a user turns them off.
        return getBoolean("CHART_INDICATORS", true);
    }

    public void setChartIndicators(boolean value) {
        putBoolean("CHART_INDICATORS", value);
    }

    public boolean isShowLiveOrders() {
        return getBoolean("SHOW_LIVE_ORDERS", true);
    }

    public void setShowLiveOrders(boolean value) {
        putBoolean("SHOW_LIVE_ORDERS", value);
    }

    public boolean isLargerCharts() {
        // Defaults to false, so the smaller chart size is used until this is set.
        return getBoolean("LARGER_CHARTS", false);
    }

    public void setLargerCharts(boolean value) {
        putBoolean("LARGER_CHARTS", value);
    }

    public boolean isChartOrth() {
        return getBoolean("CHART_ORTH");
    }

    public void setChartOrth(boolean value) {
        putBoolean("CHART_ORTH", value);
    }

    public String getScanners() {
        return getString("SCANNERS");
    }

    public void setScanners(String value) {
        putString("SCANNERS", value);
    }

    public boolean isSaveUsername() {
        // This class has no matching setter, so the flag is written elsewhere or not at all.
        return getBoolean("SAVE_USERNAME");
    }

    public boolean isBeepForTrade() {
        // The stored key is BEEP_FORTRADE, and it defaults to true.
        return getBoolean("BEEP_FORTRADE", true);
    }

    public void setBeepForTrade(boolean useBeep) {
        putBoolean("BEEP_FORTRADE", useBeep);
    }

    public boolean isFxPortfolio() {
        return getBoolean("FX_PORTFOLIO", true);
    }

    public void setFxPortfolio(boolean value) {
        putBoolean("FX_PORTFOLIO", value);
    }

    public boolean isPaidWasLogged() {
        return getBoolean("PAID_WAS_LOGGED");
    }

    public void setPaidWasLogged(boolean flag) {
        putBoolean("PAID_WAS_LOGGED", flag);
    }

    public void setLastSplashLoadTime(long time) {
        // The time is stored as a raw long. Its units are whatever the caller supplies.
        putLong("LAST_SPLASH_LOAD_TIME", time);
    }

    public boolean isShowHelpHints() {
        return getBoolean("SHOW_HELP_HINTS", true);
    }

    public void setShowHelpHints(boolean showHelpHints) {
        putBoolean("SHOW_HELP_HINTS", showHelpHints);
    }

    public String getSwitchingColumnConfig() {
        return getString("SWITCHING_COLUMN_CONFIG");
    }

    public void setSwitchingColumnConfig(String config) {
        putString("SWITCHING_COLUMN_CONFIG", config);
    }

    public String getEmail() {
        return getString("EMAIL");
    }

    public void setEmail(String email) {
        putString("EMAIL", email);
    }

    public int getBookTraderFont() {
        // Returns the stored integer text size. No default is passed, so an absent key yields
        // whatever PreferencesWrapper returns.
        return getInt("BOOK_TRADER_FONT");
    }

    public void setBookTraderFont(int textSize) {
        putInt("BOOK_TRADER_FONT", textSize);
    }

    public boolean isFutureRoll() {
        // Defaults to true. setFutureRoll further down writes the same key, although its parameter
        // is named autoLoginFuture.
        return getBoolean("FUTURE_ROLL", true);
    }

    public boolean isShowCompanyName() {
        return getBoolean("SHOW_COMPANY_NAME", false);
    }

    public boolean isResetScanners() {
        // This flag is read and written as a plain boolean. Nothing in this class clears it on its
        // own after it is acted on.
        return getBoolean("RESET_SCANNERS");
    }

    public void setResetScanners(boolean isReset) {
        putBoolean("RESET_SCANNERS", isReset);
    }

    public String getBookTraderOrderParams() {
        return getString("BOOK_TRADER_ORDER_PARAMS");
    }

    public void setBookTraderOrderParams(String orderParams) {
        putString("BOOK_TRADER_ORDER_PARAMS", orderParams);
    }

    public void setFutureRoll(boolean autoLoginFuture) {
        putBoolean("FUTURE_ROLL", autoLoginFuture);
    }

    @Override
    public boolean isTokenEnabled() {
        // Despite the method name, this reads the EXTENDED_LOG key. No setter in this class writes
        // that key.
        return getBoolean("EXTENDED_LOG");
    }

    public boolean isResetQuotes() {
        // Defaults to true.
        return getBoolean("RESET_QUOTES", true);
    }

    public void setResetQuotes(boolean resetQuotes) {
        putBoolean("RESET_QUOTES", resetQuotes);
    }

    public boolean isAqaMode() {
        return getBoolean("AQA_MODE");
    }

    public void setAqaMode(boolean aqaMode) {
        putBoolean("AQA_MODE", aqaMode);
    }

    @Override
    public boolean isFingerprintEnabled() {
        // This reads the DEBUG key. No setter in this class writes DEBUG.
        return getBoolean("DEBUG");
    }

    @Override
    public int getRetryCount() {
        // The retry count lives under IB_KEY_MIGRATE_CHECK_COUNTER. clearCachedCredentials resets
        // it to 0.
        return getInt("IB_KEY_MIGRATE_CHECK_COUNTER");
    }

    @Override
    public void setRetryCount(int count) {
        putInt("IB_KEY_MIGRATE_CHECK_COUNTER", count);
    }

    public boolean isIbKeyMigrateDialogDeclined() {
        return getBoolean("IB_KEY_MIGRATE_DIALOG_DECLINED");
    }

    public void setIbKeyMigrateDialogDeclined(boolean value) {
        putBoolean("IB_KEY_MIGRATE_DIALOG_DECLINED", value);
    }

    @Override
    public boolean isAutoLoginEnabled() {
        // This reads IB_KEY_MIGRATE_FAILED, the same key that setIbKeyMigrateFailed writes.
        // clearCachedCredentials therefore makes it read false.
        return getBoolean("IB_KEY_MIGRATE_FAILED");
    }

    @Override
    public void setIbKeyMigrateFailed(boolean value) {
        putBoolean("IB_KEY_MIGRATE_FAILED", value);
    }

    public boolean isIbKeyRecoveryDialogDeclined() {
        return getBoolean("IB_KEY_RECOVERY_DIALOG_DECLINED");
    }

    public void setIbKeyRecoveryDialogDeclined(boolean value) {
        putBoolean("IB_KEY_RECOVERY_DIALOG_DECLINED", value);
    }

    @Override
    public boolean isPinEnabled() {
        // This reads IB_KEY_QA_MODE, the same key as isIbKeyQaMode, so the two getters always
        // return the same value. setIbKeyQaMode changes both.
        return getBoolean("IB_KEY_QA_MODE");
    }

    public void setIbKeyQaMode(boolean value) {
        putBoolean("IB_KEY_QA_MODE", value);
    }

    @Override
    public boolean isRememberUser() {
        // This reads IB_KEY_SIMULATE_MIGRATION_POSSIBLE, which setIbKeySimulateMigrationPossible
        // writes and clearCachedCredentials resets to false.
        return getBoolean("IB_KEY_SIMULATE_MIGRATION_POSSIBLE");
    }

    public void setIbKeySimulateMigrationPossible(boolean value) {
        putBoolean("IB_KEY_SIMULATE_MIGRATION_POSSIBLE", value);
    }

    @Override
    public boolean isSecondFactorRequired() {
        // This reads IB_KEY_SIMULATE_MIGRATION_FAIL, which only setIbKeySimulateMigrationFail
        // writes. clearCachedCredentials leaves it untouched.
        return getBoolean("IB_KEY_SIMULATE_MIGRATION_FAIL");
    }

    public void setIbKeySimulateMigrationFail(boolean value) {
        putBoolean("IB_KEY_SIMULATE_MIGRATION_FAIL", value);
    }

    @Override
    public boolean isPasswordSaved() {
        // This reads IB_KEY_SIMULATE_SLOW_RECOVERY_CHECK, written by
        // setIbKeySimulateSlowRecoveryCheck. clearCachedCredentials does not reset it.
        return getBoolean("IB_KEY_SIMULATE_SLOW_RECOVERY_CHECK");
    }

    public void setIbKeySimulateSlowRecoveryCheck(boolean value) {
        putBoolean("IB_KEY_SIMULATE_SLOW_RECOVERY_CHECK", value);
    }

    @Override
    public boolean isLockEnabled() {
        // This reads IB_KEY_SIMULATE_LEGACY_IBKEY_PRESENT, written by
        // setIbKeySimulateLegacyIbkeyPresent. clearCachedCredentials does not reset it.
        return getBoolean("IB_KEY_SIMULATE_LEGACY_IBKEY_PRESENT");
    }

    public void setIbKeySimulateLegacyIbkeyPresent(boolean value) {
        putBoolean("IB_KEY_SIMULATE_LEGACY_IBKEY_PRESENT", value);
    }

    @Override
    public boolean isUuidChanged() {
        // The getter and setter share UUID_CHANGED. clearCachedCredentials sets it to false.
        return getBoolean("UUID_CHANGED");
    }

    @Override
    public void setUuidChanged(boolean value) {
        putBoolean("UUID_CHANGED", value);
    }

    public boolean isIbKeyUuidRecoveryDeclined() {
        // The getter is not an override, but the matching setter below implements AppSettings, so
        // writes can arrive through that interface.
        return getBoolean("IB_KEY_UUID_RECOVERY_DECLINED");
    }

    @Override
    public void setIbKeyUuidRecoveryDeclined(boolean value) {
        putBoolean("IB_KEY_UUID_RECOVERY_DECLINED", value);
    }

    public boolean isIbKeySimulateChangeUuid() {
        return getBoolean("IB_KEY_SIMULATE_CHANGE_UUID");
    }

    public void setIbKeySimulateChangeUuid(boolean value) {
        putBoolean("IB_KEY_SIMULATE_CHANGE_UUID", value);
    }

    public boolean isIbKeySimulateEligibleUuid() {
        return getBoolean("IB_KEY_SIMULATE_ELIGIBLE_UUID");
    }

    public void setIbKeySimulateEligibleUuid(boolean value) {
        putBoolean("IB_KEY_SIMULATE_ELIGIBLE_UUID", value);
    }

    @Override
    public int getTimeoutSeconds() {
        // This returns the raw int under IB_KEY_SLEEP, written by setIbKeySleep and reset to 0 by
        // clearCachedCredentials. No unit conversion happens here.
        return getInt("IB_KEY_SLEEP");
    }

    public void setIbKeySleep(int value) {
        putInt("IB_KEY_SLEEP", value);
    }

    public boolean isIbKeyInNavmenu() {
        // Defaults to true. setAuthAppInNavmenu writes the same key.
        return getBoolean("IB_KEY_IN_NAVMENU", true);
    }

    public void setIbKeyInNavmenu(boolean value) {
        putBoolean("IB_KEY_IN_NAVMENU", value);
    }

    public String getIbKeyCheckDefaultAccount() {
        return getString("IB_KEY_CHECK_DEFAULT_ACCOUNT");
    }

    public void setIbKeyCheckDefaultAccount(String value) {
        putString("IB_KEY_CHECK_DEFAULT_ACCOUNT", value);
    }

    public String getUname() {
        // Whatever getString returns for UNAME goes straight into StringUtils.decryptWithMac. Any
        // handling of an absent or unreadable value is therefore left to that method.
        return StringUtils.decryptWithMac(getString("UNAME"));
    }

    public void setUname(String value) {
        // Only encrypted text is ever stored under UNAME. migrateCredentials also routes legacy
        // values through this method.
        putString("UNAME", StringUtils.encryptWithMac(value));
    }

    public String getDeviceVer() {
        // DEVICE_VER and DEVICE_MANUFACTURE have getters but no setters in this class.
        return getString("DEVICE_VER");
    }

    public String getDeviceManufacture() {
        return getString("DEVICE_MANUFACTURE");
    }

    public String getOsVersion() {
        return getString("OS_VERSION");
    }

    public void setOsVersion(String value) {
        putString("OS_VERSION", value);
    }

    public String getBuildId() {
        return getString("BUILD_ID");
    }

    public void setBuildId(String value) {
        putString("BUILD_ID", value);
    }

    public String getLastUpgradeState() {
        return getString("LAST_UPGRADE_STATE");
    }

    public void setLastUpgradeState(String value) {
        putString("LAST_UPGRADE_STATE", value);
    }

    public int getNewsAndVideoTabIndex() {
        return getInt("NEWS_AND_VIDEO_TAB_INDEX");
    }

    public void setNewsAndVideoTabIndex(int value) {
        putInt("NEWS_AND_VIDEO_TAB_INDEX", value);
    }

    public long getUpgradeReminderTime() {
        return getLong("UPGRADE_REMINDER_TIME");
    }

    public void setUpgradeReminderTime(long time) {
        putLong("UPGRADE_REMINDER_TIME", time);
    }

    public String getTheme() {
        // Falls back to the string "0" when no theme is stored. The value is passed on as text and
        // never parsed here.
        return getStringOrDefault("THEME", "0");
    }

    public void setTheme(String value) {
        putString("THEME", value);
    }

    public TickColorScheme getTickColorsSchema() {
        // Whenever fromLabel yields null, for an absent or unrecognized label, REGULAR is
        // returned. Callers therefore never get null.
        final TickColorScheme scheme = TickColorScheme.fromLabel(getString("TICK_COLORS_SCHEMA"));
        return scheme != null ? scheme : TickColorScheme.REGULAR;
    }

    public void setTickColorsSchema(TickColorScheme scheme) {
        // The scheme must not be null, because getLabel is called on it and a null argument throws
        // NullPointerException.
        putString("TICK_COLORS_SCHEMA", scheme.getLabel());
    }

    public boolean isInverseTickColors() {
        // This is derived, not stored. For example, a label that fromLabel does not recognize
        // reads as REGULAR, so this returns false.
        return getTickColorsSchema() == TickColorScheme.INVERSE;
    }

    public String getLanguage() {
        return getString("LANGUAGE");
    }

    public void setLanguage(String value) {
        putString("LANGUAGE", value);
    }

    public boolean isLanguageEnabled() {
        // Defaults to true.
        return getBoolean("LANGUAGE_ENABLED", true);
    }

    public void setLanguageEnabled(boolean value) {
        putBoolean("LANGUAGE_ENABLED", value);
    }

    public boolean isPnlIncludeOpenPosition() {
        // Defaults to true.
        return getBoolean("PNL_INCLUDE_OPEN_POSITION", true);
    }

    public void setPnlIncludeOpenPosition(boolean value) {
        putBoolean("PNL_INCLUDE_OPEN_POSITION", value);
    }

    public boolean isPrivacyMode() {
        // Both conditions must hold: the stored flag and AllowedFeatures.privacyModeFlag. A stored
        // true with the feature disabled reads false, while setPrivacyMode writes only the stored
        // half.
        return getBoolean("PRIVACY_MODE", false) && AllowedFeatures.privacyModeFlag.isEnabled(true);
    }

    public void setPrivacyMode(boolean value) {
        putBoolean("PRIVACY_MODE", value);
    }

    public boolean isUseNsSecureConnect() {
        // The default is the opposite of isDevelopmentVersion. NetworkIdentity.getInstance() must
        // be non-null here, otherwise the call throws NullPointerException.
        return getBoolean("USE_NS_SECURE_CONNECT", !NetworkIdentity.getInstance().isDevelopmentVersion());
    }

    @Override
    public boolean isAutoTrading() {
        // This reads PUBLIC_NETWORK with a default of true. isPublicNetwork reads the same key
        // through the one-argument getBoolean, and setPublicNetwork writes it for both.
        return getBoolean("PUBLIC_NETWORK", true);
    }

    public String getFarm() {
        return getString("FARM");
    }

    public String getRaltaRaServiceFarm() {
        // The getter method names say RaltaRa, but the stored keys carry the IB_PUSH_ prefix.
        // Search by key when tracing these values.
        return getString("IB_PUSH_SERVICE_FARM");
    }

    public boolean isRaltaRaTestCipher() {
        return getBoolean("IB_PUSH_TEST_CIPHER", false);
    }

    public boolean isRaltaRaDebugInNotificationBar() {
        // When unset, this follows isDevelopmentVersion. Like isUseNsSecureConnect, it needs a
        // NetworkIdentity instance.
        return getBoolean("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", NetworkIdentity.getInstance().isDevelopmentVersion());
    }

    public boolean isRaltaRaExtendedLog() {
        // When unset, this follows NetworkIdentity's isRooted result.
        return getBoolean("IB_PUSH_EXTENDED_LOG", NetworkIdentity.getInstance().isRooted());
    }

    public long getRaltaRaSuppressTime() {
        // Returns 0 when no suppress time has been stored.
        return getLong("IB_PUSH_SUPPRESS_TIME", 0L);
    }

    public String getRaltaRaMsgsIds() {
        return getString("IB_PUSH_MSGS_IDS");
    }

    public boolean isEnableRaltaRa() {
        // Defaults to false. setEnableRaltaRa writes ENABLE_IB_PUSH.
        return getBoolean("ENABLE_IB_PUSH", false);
    }

    public void setPublicNetwork(boolean value) {
        putBoolean("PUBLIC_NETWORK", value);
    }

    public void setFarm(String value) {
        putString("FARM", value);
    }

    public void setLastFarm(String value) {
        // LAST_FARM is kept apart from FARM, so setting one never changes the other.
        putString("LAST_FARM", value);
    }

    public String getLastFarm() {
        return getString("LAST_FARM");
    }

    public void setServerBuildAndRev(String value) {
        putString("SERVER_BUILD_AND_REV", value);
    }

    public String getServerBuildAndRev() {
        return getString("SERVER_BUILD_AND_REV");
    }

    public void setQuotesPageIndex(int value) {
        putInt("QUOTES_PAGE_INDEX", value);
    }

    public int getQuotesPageIndex() {
        return getInt("QUOTES_PAGE_INDEX");
    }

    public boolean isRtaoWelcomeScreen() {
        return getBoolean("RTAO_WELCOME_SCREEN", false);
    }

    public void setRtaoWelcomeScreen(boolean value) {
        putBoolean("RTAO_WELCOME_SCREEN", value);
    }

    public boolean isPaperTrading() {
        return getBoolean("PAPER_TRADING", false);
    }

    public void setPaperTrading(boolean value) {
        putBoolean("PAPER_TRADING", value);
    }

    public int getPaperTradingLogonState() {
        // Returns 0 when no logon state has been stored. The meaning of each integer is up to the
        // callers.
        return getInt("PAPER_TRADING_LOGON_STATE", 0);
    }

    public void setPaperTradingLogonState(int value) {
        putInt("PAPER_TRADING_LOGON_STATE", value);
    }

    public void setVersion(String version) {
        putString("VERSION", version);
    }

    public void setBuildDate(String buildDate) {
        putString("BUILD_DATE", buildDate);
    }

    public void setBuildBranch(String branch) {
        putString("BUILD_BRANCH", branch);
    }

    public boolean isRegisterFreeTrialAccountDialogShown() {
        return getBoolean("REGISTER_FREE_TRIAL_ACCOUNT_DIALOG_SHOWN");
    }

    public void setRegisterFreeTrialAccountDialogShown(boolean flag) {
        putBoolean("REGISTER_FREE_TRIAL_ACCOUNT_DIALOG_SHOWN", flag);
    }

    public boolean isSdsaLandingAuthPreferred() {
        return getBoolean("SDSA_LANDING_AUTH_PREFERRED", true);
    }

    public void setSdsaLandingAuthPreferred(boolean value) {
        putBoolean("SDSA_LANDING_AUTH_PREFERRED", value);
    }

    public boolean isNearestServerDisabled() {
        // The stored flag is inverted on read. When USE_NEAREST_SERVER is absent it defaults to
        // true, so this returns false. When it is stored as false, this returns true.
        return !getBoolean("USE_NEAREST_SERVER", true);
    }

    public long getLastLoginTime() {
        return getLong("LAST_LOGIN_TIME");
    }

    public void setLastLoginTime(long time) {
        putLong("LAST_LOGIN_TIME", time);
    }

    public String getLastLoginHost() {
        return getString("LAST_LOGIN_HOST");
    }

    public void setLastLoginHost(String host) {
        putString("LAST_LOGIN_HOST", host);
    }

    public boolean isShowAllOrders() {
        return getBoolean("SHOW_ALL_ORDERS", false);
    }

    public void setShowAllOrders(boolean value) {
        putBoolean("SHOW_ALL_ORDERS", value);
    }

    public PortfolioSorting getPortfolioSorting() {
        // The getter and setter share the PORFOLIO_SORTING literal, so both must change together
        // or stored sortings will stop being found. What happens for a missing id is up to
        // PortfolioSorting.fromId.
        return PortfolioSorting.fromId(getString("PORFOLIO_SORTING"));
    }

    public boolean isPortfolioSortingAscending() {
        return getBoolean("PORFOLIO_SORTING_ASCENDING", false);
    }

    public boolean isPortfolioSortingAbs() {
        return getBoolean("PORTFOLIO_SORTING_ABS", false);
    }

    public void setPortfolioSorting(PortfolioSorting sorting, boolean ascending, boolean abs) {
        // Writes three keys, one after another, in a single call. sorting must not be null,
        // because getId is called on it.
        putString("PORFOLIO_SORTING", sorting.getId());
        putBoolean("PORFOLIO_SORTING_ASCENDING", ascending);
        putBoolean("PORTFOLIO_SORTING_ABS", abs);
    }

    public boolean isPortfolioShowAccountData() {
        return getBoolean("PORTFOLIO_SHOW_ACCOUNT_DATA", true);
    }

    public void setPortfolioShowAccountData(boolean value) {
        putBoolean("PORTFOLIO_SHOW_ACCOUNT_DATA", value);
    }

    public boolean isPortfolioShowDeltaTheta2() {
        return getBoolean("PORTFOLIO_SHOW_DELTA_THETA_2", true);
    }

    public void setPortfolioShowDeltaTheta2(boolean value) {
        putBoolean("PORTFOLIO_SHOW_DELTA_THETA_2", value);
    }

    public int getPortfolioScreenMaxHeight() {
        // Returns -1 when no height is stored, a value that cannot be a real height.
        return getInt("PORTFOLIO_SCREEN_MAX_HEIGHT", -1);
    }

    public void setPortfolioScreenMaxHeight(int value) {
        putInt("PORTFOLIO_SCREEN_MAX_HEIGHT", value);
    }

    public long getLastPingTime() {
        return getLong("LAST_PING_TIME");
    }

    public void setLastPingTime(long time) {
        putLong("LAST_PING_TIME", time);
    }

    public boolean isAllowHotbackup() {
        return getBoolean("ALLOW_HOTBACKUP", true);
    }

    public void setAllowHotbackup(boolean value) {
        putBoolean("ALLOW_HOTBACKUP", value);
    }

    boolean isReadOnlyAccessAdShown() {
        // The getter is package-private, while its setter is public.
        return getBoolean("READ_ONLY_ACCESS_AD_SHOWN", false);
    }

    public void setReadOnlyAccessAdShown(boolean value) {
        putBoolean("READ_ONLY_ACCESS_AD_SHOWN", value);
    }

    public String getMac() {
        return getString("MAC");
    }

    public void setMac(String value) {
        putString("MAC", value);
    }

    public String getUid() {
        return getString("UID");
    }

    public void setUid(String value) {
        putString("UID", value);
    }

    String getRoUname() {
        // This is the encrypted counterpart of getUname for RO_UNAME, the key that getEditor
        // names. It is package-private.
        return StringUtils.decryptWithMac(getString("RO_UNAME"));
    }

    public void setRoUname(String value) {
        // Encrypts with StringUtils.encryptWithMac before storing. migrateCredentials calls this
        // when it moves RO_USER.
        putString("RO_UNAME", StringUtils.encryptWithMac(value));
    }

    public boolean isEnableReadOnlyLogin() {
        return getBoolean("ENABLE_READ_ONLY_LOGIN", false);
    }

    public void setEnableReadOnlyLogin(boolean value) {
        putBoolean("ENABLE_READ_ONLY_LOGIN", value);
    }

    public boolean isRememberMeIntroDisplayed() {
        return getBoolean("REMEMBER_ME_INTRO_DISPLAYED", false);
    }

    public void setRememberMeIntroDisplayed(boolean value) {
        putBoolean("REMEMBER_ME_INTRO_DISPLAYED", value);
    }

    public boolean isDebugKeys() {
        return getBoolean("DEBUG_KEYS");
    }

    public void enableUserSpecificWatchlists() {
        putBoolean("USER_SPECIFIC_WATCHLISTS", true);
    }

    public boolean isMtaShown() {
        return getBoolean("MTA_SHOWN");
    }

    public boolean isMtaCreated() {
        return getBoolean("MTA_CREATED");
    }

    public void setMtaShown(boolean value) {
        putBoolean("MTA_SHOWN", value);
    }

    public void setMtaCreated(boolean value) {
        putBoolean("MTA_CREATED", value);
    }

    public String getMtaNotChecked() {
        return getString("MTA_NOT_CHECKED");
    }

    public void setMtaNotChecked(String value) {
        putString("MTA_NOT_CHECKED", value);
    }

    public boolean isSslEnabledFor(String host) {
        // The USE_SSL flag and the host lookup must both pass. For example, USE_SSL true with a
        // host that SharedPersistentStorage has no key for gives false.
        return getBoolean("USE_SSL", false) && isSecureHost(host);
    }

    /**
     * The SSL state for a connection to the given address.
     */
    public boolean toSslParams(String address) {
        // Returns exactly the result of isSslEnabledFor for the same address.
        return isSslEnabledFor(address);
    }

    public static boolean isSecureHost(String host) {
        // The method is static and checks only SharedPersistentStorage's keys, not this object's
        // preferences. It works before init has set instance.
        return SharedPersistentStorage.getInstance().containsKey(host);
    }

    public boolean isNonSslConnectionAccepted() {
        // Defaults to false. setNonSslConnectionAcceptedByUser writes it.
        return getBoolean("NON_SSL_CONNECTION_ACCEPTED_BY_USER", false);
    }

    public void setUseSsl(boolean key) {
        putBoolean("USE_SSL", key);
    }

    public void setNonSslConnectionAcceptedByUser(boolean key) {
        putBoolean("NON_SSL_CONNECTION_ACCEPTED_BY_USER", key);
    }

    public boolean isShowFxPrecision() {
        return getBoolean("SHOW_FX_PRECISION", false);
    }

    public void setShowFxPrecision(boolean b) {
        putBoolean("SHOW_FX_PRECISION", b);
    }

    public boolean isAllowFxPreciseOrders() {
        return getBoolean("ALLOW_FX_PRECISE_ORDERS", false);
    }

    public void setAllowFxPreciseOrders(boolean b) {
        putBoolean("ALLOW_FX_PRECISE_ORDERS", b);
    }

    public boolean isSyncColumnsLayout() {
        // Defaults to true.
        return getBoolean("SYNC_COLUMNS_LAYOUT", true);
    }

    public void setSyncColumnsLayout(boolean sync) {
        putBoolean("SYNC_COLUMNS_LAYOUT", sync);
    }

    public boolean isPdfDeltaNeutral() {
        return getBoolean("PDF_DELTA_NEUTRAL", true);
    }

    public void setPdfDeltaNeutral(boolean isPdfDeltaNeutral) {
        putBoolean("PDF_DELTA_NEUTRAL", isPdfDeltaNeutral);
    }

    public boolean isPdfIncludeStockLeg() {
        return getBoolean("PDF_INCLUDE_STOCK_LEG", false);
    }

    public void setPdfIncludeStockLeg(boolean flag) {
        putBoolean("PDF_INCLUDE_STOCK_LEG", flag);
    }

    public String getPdfMaxLegs() {
        // The default is the string "2". The value stays text and is not parsed here.
        return getStringOrDefault("PDF_MAX_LEGS", "2");
    }

    public void setPdfMaxLegs(String maxLegs) {
        putString("PDF_MAX_LEGS", maxLegs);
    }

    public boolean isPdfIntroShown() {
        // Defaults to true, so the intro counts as already shown until someone sets it to false.
        return getBoolean("PDF_INTRO_SHOWN", true);
    }

    public void setPdfIntroShown(boolean pdfIntroShown) {
        putBoolean("PDF_INTRO_SHOWN", pdfIntroShown);
    }

    public String getVersion() {
        return getString("VERSION");
    }

    public int getDsaAdsShownCounter() {
        // Counter stored as a plain int with a default of 0. Incrementing it is left to the
        // caller.
        return getInt("DSA_ADS_SHOWN_COUNTER", 0);
    }

    public void setDsaAdsShownCounter(int count) {
        putInt("DSA_ADS_SHOWN_COUNTER", count);
    }

    public long getDsaAdsShownDate() {
        // Works with the ad counter and the allowed flag, but this class itself never compares
        // these values.
        return getLong("DSA_ADS_SHOWN_DATE");
    }

    public void setDsaAdsShownDate(long time) {
        putLong("DSA_ADS_SHOWN_DATE", time);
    }

    public boolean isDsaAdsShowAllowed() {
        return getBoolean("DSA_ADS_SHOW_ALLOWED");
    }

    public void setDsaAdsShowAllowed(boolean value) {
        putBoolean("DSA_ADS_SHOW_ALLOWED", value);
    }

    public boolean isDsaAdsLastPaidSecondFactor() {
        return getBoolean("DSA_ADS_LAST_PAID_SECOND_FACTOR", false);
    }

    public void setDsaAdsLastPaidSecondFactor(boolean value) {
        putBoolean("DSA_ADS_LAST_PAID_SECOND_FACTOR", value);
    }

    public int getBingoShownCounter() {
        return getInt("BINGO_SHOWN_COUNTER");
    }

    public void setBingoShownCounter(int count) {
        putInt("BINGO_SHOWN_COUNTER", count);
    }

    public int getContractDetailsShownCounter() {
        return getInt("CONTRACT_DETAILS_SHOWN_COUNTER");
    }

    public void setContractDetailsShownCounter(int count) {
        putInt("CONTRACT_DETAILS_SHOWN_COUNTER", count);
    }

    public boolean isShowMenuBack() {
        // The flag is stored as a string rather than a boolean. Boolean.parseBoolean returns true
        // only for "true" in any letter case, so a stored "yes" reads false. An absent key falls
        // back to "false".
        return Boolean.parseBoolean(getStringOrDefault("SHOW_MENU_BACK", Boolean.toString(false)));
    }

    public void setShowMenuBack(boolean showMenuBack) {
        // Writes "true" or "false", so the value always parses back through isShowMenuBack.
        putString("SHOW_MENU_BACK", Boolean.toString(showMenuBack));
    }

    public boolean isNavMenuHint() {
        return getBoolean("NAV_MENU_HINT", false);
    }

    public void setNavMenuHint(boolean value) {
        putBoolean("NAV_MENU_HINT", value);
    }

    public boolean isStoreDemoPwd() {
        return getBoolean("STORE_DEMO_PWD", false);
    }

    public void setStoreDemoPwd(boolean value) {
        putBoolean("STORE_DEMO_PWD", value);
    }

    public boolean isPartitionInfoSeen() {
        return getBoolean("PARTITION_INFO_SEEN", false);
    }

    public void setPartitionInfoSeen(boolean partInfoSeen) {
        putBoolean("PARTITION_INFO_SEEN", partInfoSeen);
    }

    public boolean isLastLoginIsDemo() {
        return getBoolean("LAST_LOGIN_IS_DEMO", false);
    }

    public void setLastLoginIsDemo(boolean isDemo) {
        putBoolean("LAST_LOGIN_IS_DEMO", isDemo);
    }

    public String getTimeZone() {
        // Falls back to the literal "ROLLING_TIME_ZONE" when nothing is stored.
        return getStringOrDefault("TIME_ZONE", "ROLLING_TIME_ZONE");
    }

    public void setTimeZone(String tz) {
        putString("TIME_ZONE", tz);
    }

    public boolean isPnlInfoSeen() {
        return getBoolean("PNL_INFO_SEEN", false);
    }

    public void setPnlInfoSeen(boolean pnlInfoSeen) {
        putBoolean("PNL_INFO_SEEN", pnlInfoSeen);
    }

    public String getSecondFactor() {
        // The key is the literal "2ndFactor", unlike the upper-case keys used elsewhere.
        return getString("2ndFactor");
    }

    public void setSecondFactor(String value) {
        putString("2ndFactor", value);
    }

    public boolean isDevBuild() {
        return getBoolean("DEV_BUILD", false);
    }

    public void setDevBuild(boolean value) {
        putBoolean("DEV_BUILD", value);
    }

    public boolean isPasswordChangeEnabled() {
        return getBoolean("PASSWORD_CHANGE_ENABLED", false);
    }

    public boolean isIbKeyFallbackEnabled() {
        // There is no key of its own here. It returns the SDSA_LANDING_AUTH_PREFERRED value, which
        // defaults to true.
        return isSdsaLandingAuthPreferred();
    }

    public boolean isUnusualBehaviorReportEnabled() {
        return getBoolean("UNUSUAL_BEHAVIOR_REPORT_ENABLED", false);
    }

    public boolean isDashForEmptyEnabled() {
        return getBoolean("DASH_FOR_EMPTY_ENABLED", false);
    }

    public boolean isKeepTableLayouts() {
        return getBoolean("KEEP_TABLE_LAYOUTS", true);
    }

    public boolean isReportProblemAllowed() {
        return getBoolean("REPORT_PROBLEM_ALLOWED", false);
    }

    public boolean isAutoReconnect() {
        // Defaults to true.
        return getBoolean("AUTO_RECONNECT", true);
    }

    public void setAutoReconnect(boolean autoReconnect) {
        putBoolean("AUTO_RECONNECT", autoReconnect);
    }

    public boolean isAllowNightly() {
        return getBoolean("ALLOW_NIGHTLY");
    }

    public void setAllowNightly(boolean allow) {
        putBoolean("ALLOW_NIGHTLY", allow);
    }

    public boolean isCrashOnInit() {
        return getBoolean("CRASH_ON_INIT");
    }

    public void setCrashOnInit(boolean crashOnInit) {
        putBoolean("CRASH_ON_INIT", crashOnInit);
    }

    public String getFyiSystemNotifyIds() {
        // Falls back to an empty string, so callers get "" rather than whatever getString returns
        // for a missing key.
        return getStringOrDefault("FYI_SYSTEM_NOTIFY_IDS", "");
    }

    public void setFyiSystemNotifyIds(String vals) {
        putString("FYI_SYSTEM_NOTIFY_IDS", vals);
    }

    public void setUseNsSecureConnect(boolean useNsSecureConnect) {
        putBoolean("USE_NS_SECURE_CONNECT", useNsSecureConnect);
    }

    public void setRaltaRaDebugInNotificationBar(boolean debugInNotificationBar) {
        putBoolean("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", debugInNotificationBar);
    }

    public void setRaltaRaExtendedLog(boolean extendedLog) {
        putBoolean("IB_PUSH_EXTENDED_LOG", extendedLog);
    }

    public void setRaltaRaMsgsIds(String msgsIds) {
        putString("IB_PUSH_MSGS_IDS", msgsIds);
    }

    public void setRaltaRaSuppressTime(long time) {
        putLong("IB_PUSH_SUPPRESS_TIME", time);
    }

    public void setEnableRaltaRa(boolean value) {
        putBoolean("ENABLE_IB_PUSH", value);
    }

    public Boolean getSimGcmAvailability() {
        // This is a three-state value: TRUE, FALSE, or null when the value is absent or
        // unrecognized. The parsing is done in getStoredBoolean.
        return getStoredBoolean("SIM_GCM_AVAILABILITY");
    }

    public void setSimGcmAvailability(Boolean value) {
        // A null argument is stored as the "?" marker, which reads back as null.
        setStoredBoolean("SIM_GCM_AVAILABILITY", value);
    }

    public Boolean getSimGcmRegistrationException() {
        return getStoredBoolean("SIM_GCM_REGISTRATION_EXCEPTION");
    }

    public void setSimGcmRegistrationException(Boolean value) {
        setStoredBoolean("SIM_GCM_REGISTRATION_EXCEPTION", value);
    }

    public long getGcmToRaltara() {
        return getLong("GCM_TO_RALTARA");
    }

    public void setGcmToRaltara(long value) {
        putLong("GCM_TO_RALTARA", value);
    }

    public boolean isShowTradeLaunchpad() {
        return getBoolean("SHOW_TRADE_LAUNCHPAD", true);
    }

    public void setShowTradeLaunchpad(boolean showTradeLaunchpad) {
        putBoolean("SHOW_TRADE_LAUNCHPAD", showTradeLaunchpad);
    }

    public String getWebViewVersion() {
        // Falls back to the text "Not found" when no version has been recorded.
        return getStringOrDefault("WEB_VIEW_VERSION", "Not found");
    }

    public void setWebViewVersion(String s) {
        putString("WEB_VIEW_VERSION", s);
    }

    public int getOrdersTradesTabIndex() {
        // Defaults to tab index 0.
        return getInt("ORDERS_TRADES_TAB_INDEX", 0);
    }

    public void setOrdersTradesTabIndex(int value) {
        putInt("ORDERS_TRADES_TAB_INDEX", value);
    }

    public boolean isComboPositionsEnabled() {
        return getBoolean("COMBO_POSITIONS_ENABLED", true);
    }

    public void setComboPositionsEnabled(Boolean comboPositionsEnabled) {
        // The Boolean is unboxed, so a null argument throws NullPointerException before anything
        // is stored.
        putBoolean("COMBO_POSITIONS_ENABLED", comboPositionsEnabled.booleanValue());
    }

    public boolean isShowPositionValueInBaseCurrency() {
        return getBoolean("SHOW_POSITION_VALUE_IN_BASE_CURRENCY", false);
    }

    public void setShowPositionValueInBaseCurrency(boolean showPositionValueInBaseCurrency) {
        putBoolean("SHOW_POSITION_VALUE_IN_BASE_CURRENCY", showPositionValueInBaseCurrency);
    }

    public boolean isBaseCurrencyIntroSeen() {
        return getBoolean("IS_BASE_CURRENCY_INTRO_SEEN", false);
    }

    public void setBaseCurrencyIntroSeen(boolean value) {
        putBoolean("IS_BASE_CURRENCY_INTRO_SEEN", value);
    }

    public boolean isPortfolioCashRowExpanded() {
        return getBoolean("PORTFOLIO_CASH_ROW_EXPANDED", false);
    }

    public void setPortfolioCashRowExpanded(boolean value) {
        putBoolean("PORTFOLIO_CASH_ROW_EXPANDED", value);
    }

    @Override
    public void clearCachedCredentials() {
        // Resets ten IB key values in order: eight flags to false, then the sleep value and the
        // retry count to 0. It leaves UNAME, IB_KEY_QA_MODE and the migration fail, slow recovery
        // and legacy simulation flags unchanged.
        setIbKeyMigrateDialogDeclined(false);
        setIbKeyRecoveryDialogDeclined(false);
        setIbKeySimulateChangeUuid(false);
        setIbKeySimulateEligibleUuid(false);
        setUuidChanged(false);
        setIbKeyUuidRecoveryDeclined(false);
        setIbKeySimulateMigrationPossible(false);
        setIbKeyMigrateFailed(false);
        setIbKeySleep(0);
        setRetryCount(0);
    }

    /**
     * @return whether the lite pro icon is allowed
     */
    public boolean isLiteProIconAllowed() {
        return getBoolean("LITE_PRO_ICON_ALLOWED", false);
    }

    /**
     * @return whether the user is flagged as lite user
     */
    public boolean isLiteUser() {
        return getBoolean("LITE_USER", false);
    }

    /**
     * Stores the lite flags once the allowed features are loaded
     */
    public void updateLiteFlags() {
        // Returns early when stopAuth gives null or the features are not loaded yet. Both lite
        // flags then keep their last stored values.
        final AllowedFeatures af = Control.getInstance().stopAuth();
        if (af == null || !af.isFeaturesLoaded()) {
            return;
        }

        // LITE_PRO_ICON_ALLOWED is only ever set to true here, and nothing in this class sets it
        // back to false. Once set, it stays on.
        if (af.isGfisAttributionShown()) {
            putBoolean("LITE_PRO_ICON_ALLOWED", true);
        }

        // Unlike the icon flag, LITE_USER is overwritten on every successful call, so it tracks
        // the current features.
        putBoolean("LITE_USER", af.isLiteUser());
    }

    public String getValueUnlessNearestServer(String key) {
        // Returns null, without reading the key, when isNearestServerDisabled is true. Otherwise
        // it returns the stored string for the given key.
        return isNearestServerDisabled() ? null : getString(key);
    }

    public String getReuters2NossoCustomUrl() {
        return getString("REUTERS2_NOSSO_CUSTOM_URL");
    }

    public void setReuters2NossoCustomUrl(String value) {
        putString("REUTERS2_NOSSO_CUSTOM_URL", value);
    }

    public String getHomepageNossoCustomUrl() {
        return getString("HOMEPAGE_NOSSO_CUSTOM_URL");
    }

    public void setHomepageNossoCustomUrl(String value) {
        putString("HOMEPAGE_NOSSO_CUSTOM_URL", value);
    }

    public String getLogUploadUrl() {
        return getString("LOG_UPLOAD_URL");
    }

    public void setLogUploadUrl(String value) {
        putString("LOG_UPLOAD_URL", value);
    }

    /**
     * Stores the redirect host for the given mode; an empty host removes it
     */
    public void setRedirectHost(AppFacade facade, String redirectHost) {
        // The key is chosen by facade mode through getRedirectHostKey, so each mode keeps its own
        // host.
        putOrRemove(getRedirectHostKey(facade), redirectHost);
    }

    public void resetRedirectHosts(boolean trigger) {
        // When trigger is false, nothing happens. When it is true, all three mode keys are cleared
        // whatever the current mode, and only then is the session retry cancelled.
        if (trigger) {
            remove("REDIRECT_HOST_FOR_FREE");
            remove("REDIRECT_HOST_FOR_DEMO");
            remove("REDIRECT_HOST_FOR_PAID");
            SessionStateBase.getInstance().cancelRetry();
        }
    }

    private static String getRedirectHostKey(AppFacade mode) {
        // isVisible is checked first, so a facade that is both visible and background maps to the
        // FREE key. Only a facade that is neither maps to PAID.
        return mode.isVisible() ? "REDIRECT_HOST_FOR_FREE"
                                : mode.isBackground() ? "REDIRECT_HOST_FOR_DEMO" : "REDIRECT_HOST_FOR_PAID";
    }

    private void putOrRemove(String key, String value) {
        // Used by the chart period setters and setRedirectHost. For example,
        // putOrRemove("CHART_BAR_SIZE", "") deletes the key instead of storing an empty string.
        if (!AppLog.isEmpty(value)) {
            putString(key, value);
        } else {
            remove(key);
        }
    }

    private Boolean getStoredBoolean(String key) {
        final String strVal = getString(key);
        // The match runs against the literal "true" and "false" strings. Any other stored text,
        // including the "?" that setStoredBoolean writes for null, falls through to null.
        if (AppLog.isEqualTo(strVal, Boolean.TRUE.toString())) {
            return Boolean.TRUE;
        } else if (AppLog.isEqualTo(strVal, Boolean.FALSE.toString())) {
            return Boolean.FALSE;
        } else {
            return null;
        }
    }

    private void setStoredBoolean(String key, Boolean val) {
        // null becomes "?" so that a deliberately cleared value still exists as a key.
        // getStoredBoolean reads it back as null.
        putString(key, val == null ? "?" : val.toString());
    }

    public boolean isPublicNetwork() {
        return getBoolean("PUBLIC_NETWORK");
    }

    public boolean isIbKeyQaMode() {
        return getBoolean("IB_KEY_QA_MODE");
    }

    public boolean isLogInfoEnabled() {
        // Defaults to true.
        return getBoolean("LOG_INFO", true);
    }

    public boolean isLogDebugEnabled() {
        // Defaults to false.
        return getBoolean("LOG_DEBUG", false);
    }

    public int getCramLoginCount() {
        // Defaults to 0. Incrementing the count is left to callers of setCramLoginCount.
        return getInt("CRAM_LOGIN_COUNT", 0);
    }

    public void setCramLoginCount(int count) {
        putInt("CRAM_LOGIN_COUNT", count);
    }

    public long getLastUpgradeCheck() {
        // Returns 0 when no upgrade check time is stored.
        return getLong("LAST_UPGRADE_CHECK", 0L);
    }

    public void setLastUpgradeCheck(long time) {
        putLong("LAST_UPGRADE_CHECK", time);
    }

    public void setAuthAppInNavmenu(boolean value) {
        // Stores no key of its own and writes through to IB_KEY_IN_NAVMENU, which isIbKeyInNavmenu
        // reads.
        setIbKeyInNavmenu(value);
    }

    public void setIbKeyUuidRecoveryNeeded(boolean value) {
        // IB_KEY_UUID_RECOVERY_NEEDED is write-only in this class. No getter here reads it, and
        // clearCachedCredentials leaves it unchanged.
        putBoolean("IB_KEY_UUID_RECOVERY_NEEDED", value);
    }
}
