/*
 * Holds the set of feature names granted to this session and answers lookups by name. update
 * replaces the whole set and marks it loaded, and enableFeature adds one name. Both then notify
 * each registered listener that reports itself active, passing whether the set changed. reset
 * empties the set and clears the loaded mark without notifying anyone. A Flag reads one name
 * through the instance held by Control and falls back to a default until the first update. The
 * named accessors either test one fixed name in the set or ask Control for session or build state.
 */
package app.control;

import AlvoVik.Logger2;

import app.core.AppLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The features that the server allows this session, by name. They come in the "AF" message and
 * may be turned on by the app; the listeners hear of every change.
 */
public class AllowedFeatures {
    public static final String HOT_BACKUP = "HOT_BACKUP";

    /**
     * One feature read on its own: until the features have come in it has no value, and or()
     * answers its default then.
     */
    public static class Flag {
        /**
         * The name is looked up afresh on every call and nothing is cached, so a Flag follows
         * later updates and resets.
         */
        private final String m_name;

        Flag(String name) {
            m_name = name;
        }

        /**
         * Flags are static and hold no instance, so each read fetches the instance from Control
         * anew.
         */
        private static AllowedFeatures features() {
            return Control.getInstance().allowedFeatures();
        }

        /**
         * Three results: null before the first update or after reset, otherwise TRUE or FALSE by
         * membership. For example, after update(["WEB_NEWS"]) webNewsFlag gives TRUE and
         * liteUserFlag gives FALSE.
         */
        public Boolean getValue() {
            AllowedFeatures features = features();
            return features.isFeaturesLoaded() ? Boolean.valueOf(features.isEnabled(m_name)) : null;
        }

        /**
         * The default matters only before loading. Once the features are loaded, a missing name
         * gives false whatever the default, so or(true) on an absent feature returns false.
         */
        public boolean or(boolean defaultValue) {
            Boolean value = getValue();
            return value != null ? value.booleanValue() : defaultValue;
        }

        /**
         * Gives the same answer as or(defaultValue).
         */
        public boolean isEnabled(boolean defaultValue) {
            return or(defaultValue);
        }

        /**
         * Uses false as the default, so this answers false before loading.
         */
        public boolean isEnabled() {
            return or(false);
        }

        /**
         * Gives the same answer as isEnabled(); no separate enforcement state is kept.
         */
        public boolean isEnforced() {
            return or(false);
        }
    }

    /**
     * Each Flag tests the exact string it was given, and the String set makes the lookup
     * case-sensitive. For example, liteUserFlag and isLiteUser both test LITE_USER.
     */
    public static final Flag cashQtyModeFlag = new Flag("CASH_QTY_MODE");
    public static final Flag ccpScannersFlag = new Flag("CCP_SCANNERS");
    public static final Flag enforceOatsFlag = new Flag("ENFORCE_OATS");
    public static final Flag fractionalSizeFlag = new Flag("FRACTIONAL_SIZE");
    public static final Flag fxConversionFlag = new Flag("FX_CONVERSION");
    public static final Flag keyProfileWebSectionFlag = new Flag("KEY_PROFILE_WEB_SECTION");
    public static final Flag liteUserFlag = new Flag("LITE_USER");
    public static final Flag manualOrderTimeFlag = new Flag("MANUAL_ORDER_TIME");
    public static final Flag positionContextFlag = new Flag("POSITION_CONTEXT");
    public static final Flag priceAlgoAttributeFlag = new Flag("PRICE_ALGO_ATTRIBUTE");
    public static final Flag privacyModeFlag = new Flag("PRIVACY_MODE");
    public static final Flag webNewsFlag = new Flag("WEB_NEWS");

    /**
     * A concurrent key set, so lookups from any thread can run while update rewrites the set.
     */
    private final Set<String> m_features = ConcurrentHashMap.newKeySet();
    /**
     * A copy-on-write list: notifyListeners iterates over a snapshot, so a listener can add or
     * remove listeners inside onFeaturesChanged without a ConcurrentModificationException.
     */
    private final List<FeaturesListener> m_listeners = new CopyOnWriteArrayList<FeaturesListener>();
    /**
     * False until the first update and false again after reset; volatile so that Flag reads on
     * other threads see the change.
     */
    private volatile boolean m_loaded;

    /** Replaces the features with the given ones and tells the listeners whether they changed. */
    public void update(Collection<String> features) {
        // The change test runs before the set is touched. The first update always counts as a
        // change, even with an empty list. Later updates compare size and containment: old {A,B}
        // and new [A,C] have equal size, but the set lacks C, so changed is true.
        boolean changed = !m_loaded || m_features.size() != features.size() || !m_features.containsAll(features);
        // retainAll followed by addAll leaves exactly the new names without clearing first, so
        // names present in both the old and new lists stay in the set throughout.
        m_features.retainAll(features);
        m_features.addAll(features);
        // Set before listeners are notified, so a listener that reads Flag values sees loaded
        // data.
        m_loaded = true;
        notifyListeners(changed);
    }

    public void enableFeature(String name) {
        // add returns false for a name already present; listeners are still called, with changed
        // false. The loaded mark is not set here, so Flags stay null if this runs before any
        // update.
        boolean changed = m_features.add(name);
        notifyListeners(changed);
    }

    public boolean isEnabled(String name) {
        // A null name makes the ConcurrentHashMap key set throw NullPointerException rather than
        // answer false.
        return m_features.contains(name);
    }

    public boolean isFeaturesLoaded() {
        return m_loaded;
    }

    public void reset() {
        // Listeners are not told. Afterwards every Flag reads null and every name lookup answers
        // false until the next update.
        m_features.clear();
        m_loaded = false;
    }

    private void notifyListeners(boolean changed) {
        for (FeaturesListener listener : m_listeners) {
            // Inactive listeners are skipped, not removed, so they hear later changes again once
            // they report themselves active.
            if (listener.isActive()) {
                listener.onFeaturesChanged(this, changed);
            }
        }
    }

    public void addListener(FeaturesListener listener) {
        // The contains check uses the listener's equals, so adding the same listener twice keeps
        // one entry and it is told once per change.
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void removeListener(FeaturesListener listener) {
        // Removes at most one entry. Since addListener keeps no duplicates, that is the only one.
        m_listeners.remove(listener);
    }

    public static boolean isPerformanceDetailsAllowed() {
        // Static shortcut that reads through Control's instance, not through any particular object
        // it is called on.
        return Control.getInstance().allowedFeatures().isEnabled("PERFORMANCE_DETAILS_ALLOWED");
    }

    /** Null until the features have come in. */
    public Boolean getClientVersionInfo() {
        // The same three-result pattern as Flag.getValue, but read from this instance instead of
        // the one held by Control.
        return m_loaded ? Boolean.valueOf(isEnabled("CLIENT_VERSION_INFO")) : null;
    }

    /** The host of the current connection. */
    public String getServerName() {
        session.SessionConnection connection = Control.getInstance().getDispatcher();
        // Null while Control has no dispatcher; otherwise the host from the dispatcher's settings.
        return connection != null ? connection.getSettings().getHost() : null;
    }

    /** The allowed features, sorted and comma separated. */
    public String getDataLabel() {
        // Sorting a TreeSet copy makes the label independent of the set's iteration order. For
        // example, {WEB_NEWS, ACTIVE} gives ACTIVE,WEB_NEWS.
        return AppLog.join(new ArrayList<String>(new TreeSet<String>(m_features)), ",");
    }

    public boolean allocationsById() {
        // From here on, most accessors test one fixed name and answer false before loading,
        // because the set is empty then. Each returns a boolean whatever its name suggests; for
        // example, getAccountDataHolder only tests ACCOUNT_DATA_HOLDER.
        return isEnabled("ALLOCATIONS_BY_ID");
    }

    public boolean allowsChartTrader() {
        return isEnabled("ALLOWS_CHART_TRADER");
    }

    public boolean allowsContractDetails() {
        return isEnabled("ALLOWS_CONTRACT_DETAILS");
    }

    public boolean allowsPartitionedPortfolio() {
        return isEnabled("ALLOWS_PARTITIONED_PORTFOLIO");
    }

    public boolean allowsStudies() {
        return isEnabled("ALLOWS_STUDIES");
    }

    public boolean bondFundDataAllowed() {
        return isEnabled("BOND_FUND_DATA_ALLOWED");
    }

    public boolean calendarAllowed() {
        // Tests the same name as isCalendarAllowed, so the two always agree.
        return isEnabled("CALENDAR_ALLOWED");
    }

    public boolean canOpenNews() {
        return isEnabled("CAN_OPEN_NEWS");
    }

    public boolean cancelPendingAccount() {
        return isEnabled("CANCEL_PENDING_ACCOUNT");
    }

    public boolean clearHalted() {
        return isEnabled("CLEAR_HALTED");
    }

    public boolean comboLegsTrading() {
        return isEnabled("COMBO_LEGS_TRADING");
    }

    public boolean dividendsAllowed() {
        return isEnabled("DIVIDENDS_ALLOWED");
    }

    public boolean esgAllowed() {
        return isEnabled("ESG_ALLOWED");
    }

    public boolean futureDescriptionAllowed() {
        return isEnabled("FUTURE_DESCRIPTION_ALLOWED");
    }

    public boolean getAccountDataHolder() {
        return isEnabled("ACCOUNT_DATA_HOLDER");
    }

    public boolean getAccountState() {
        return isEnabled("ACCOUNT_STATE");
    }

    public boolean getAllocationHolder() {
        return isEnabled("ALLOCATION_HOLDER");
    }

    public boolean getClientToken() {
        return isEnabled("CLIENT_TOKEN");
    }

    public boolean getCompanyName() {
        return isEnabled("COMPANY_NAME");
    }

    public boolean getContractDataHolder() {
        return isEnabled("CONTRACT_DATA_HOLDER");
    }

    public boolean getDefaultAppName() {
        return isEnabled("DEFAULT_APP_NAME");
    }

    public boolean getDispatcherOrNull() {
        return isEnabled("DISPATCHER_OR_NULL");
    }

    public boolean getLastChallengeTime() {
        return isEnabled("LAST_CHALLENGE_TIME");
    }

    public boolean getPingConfig() {
        return isEnabled("PING_CONFIG");
    }

    public boolean getServerOverride() {
        return isEnabled("SERVER_OVERRIDE");
    }

    public boolean getSessionTracker() {
        return isEnabled("SESSION_TRACKER");
    }

    public boolean hasAlertEmail() {
        return isEnabled("ALERT_EMAIL");
    }

    public boolean hasAnyUserSession() {
        // Not a feature lookup: asks Control for the login state, so it can be true before the
        // features arrive.
        return Control.getInstance().isLoggedIn();
    }

    public boolean hasBaseCurrency() {
        return isEnabled("BASE_CURRENCY");
    }

    public boolean hasValidSession() {
        // Gives the same answer as hasAnyUserSession.
        return Control.getInstance().isLoggedIn();
    }

    public boolean hideHaltedState() {
        return isEnabled("HIDE_HALTED_STATE");
    }

    public boolean homepageAllowed() {
        return isEnabled("HOMEPAGE_ALLOWED");
    }

    public boolean homepageConfigAllowed() {
        return isEnabled("HOMEPAGE_CONFIG_ALLOWED");
    }

    public boolean ibotAllowed() {
        return isEnabled("IBOT_ALLOWED");
    }

    public boolean isAboutSupported() {
        return isEnabled("ABOUT_SUPPORTED");
    }

    public boolean isAccountSelectorEnabled() {
        return isEnabled("ACCOUNT_SELECTOR_ENABLED");
    }

    public boolean isActive() {
        return isEnabled("ACTIVE");
    }

    public boolean isAdvancedFields() {
        return isEnabled("ADVANCED_FIELDS");
    }

    public boolean isAllowNightly() {
        return isEnabled("ALLOW_NIGHTLY");
    }

    public boolean isAllowed() {
        return isEnabled("ALLOWED");
    }

    public boolean isApplicant() {
        return isEnabled("APPLICANT");
    }

    public boolean isAskIbotAllowed() {
        return isEnabled("ASK_IBOT_ALLOWED");
    }

    public boolean isAskIbotInOe() {
        return isEnabled("ASK_IBOT_IN_OE");
    }

    public boolean isAuthenticated() {
        // Delegates to Control and does not read the feature set.
        return Control.getInstance().isAuthenticated();
    }

    public boolean isAvailable() {
        return isEnabled("AVAILABLE");
    }

    public boolean isBaseCurrencyPositionValuesShown() {
        return isEnabled("BASE_CURRENCY_POSITION_VALUES_SHOWN");
    }

    public boolean isBondDetailsAllowed() {
        return isEnabled("BOND_DETAILS_ALLOWED");
    }

    public boolean isCachedNotesEnabled() {
        return isEnabled("CACHED_NOTES_ENABLED");
    }

    public boolean isCalendarAllowed() {
        return isEnabled("CALENDAR_ALLOWED");
    }

    public boolean isCcpCloudInUse() {
        return isEnabled("CCP_CLOUD_IN_USE");
    }

    public boolean isCloseAllAllowed() {
        return isEnabled("CLOSE_ALL_ALLOWED");
    }

    public boolean isConnected() {
        // The connection state comes from Control; isRunning gives the same answer.
        return Control.getInstance().isConnected();
    }

    public boolean isConsolidatedExchangeAllowed() {
        return isEnabled("CONSOLIDATED_EXCHANGE_ALLOWED");
    }

    public boolean isConsolidatedExchangeEnabled() {
        return isEnabled("CONSOLIDATED_EXCHANGE_ENABLED");
    }

    public boolean isDebugBuild() {
        // Build checks go to static methods on Control and do not depend on the session or the
        // features.
        return Control.isDebugBuild();
    }

    public boolean isDecisionMakerAllowed() {
        return isEnabled("DECISION_MAKER_ALLOWED");
    }

    public boolean isDelayedRulesRequest() {
        return isEnabled("DELAYED_RULES_REQUEST");
    }

    public boolean isDemoBuild() {
        return Control.isDemoBuild();
    }

    public boolean isDemoSession() {
        // Answers by build through the same call as isDemoBuild, not by any session state.
        return Control.isDemoBuild();
    }

    public boolean isDisplayPriceDisabled() {
        return isEnabled("DISPLAY_PRICE_DISABLED");
    }

    public boolean isEnabled() {
        // Tests the feature literally named ENABLED and, unlike Flag.isEnabled, takes no default.
        return isEnabled("ENABLED");
    }

    public boolean isExerciseEnabled() {
        return isEnabled("EXERCISE_ENABLED");
    }

    public boolean isFaAllowed() {
        return isEnabled("FA_ALLOWED");
    }


    public boolean isFullAccess() {
        // Needs both a login reported by Control and READ_ONLY absent from the set. Logged in with
        // {READ_ONLY}, it gives false. Logged in before the features arrive, it gives true,
        // because the set is still empty.
        return Control.getInstance().isLoggedIn() && !isReadOnly();
    }

    public boolean isFxConversionAllowed() {
        return isEnabled("FX_CONVERSION_ALLOWED");
    }

    public boolean isFxPreciseOrders() {
        return isEnabled("FX_PRECISE_ORDERS");
    }

    public boolean isFxPrecision() {
        return isEnabled("FX_PRECISION");
    }

    public boolean isFyiAllowed() {
        return isEnabled("FYI_ALLOWED");
    }

    public boolean isFyiStartEnabled() {
        return isEnabled("FYI_START_ENABLED");
    }

    public boolean isGfisAttributionShown() {
        return isEnabled("GFIS_ATTRIBUTION_SHOWN");
    }

    public boolean isIbBotAllowed() {
        return isEnabled("IB_BOT_ALLOWED");
    }

    public boolean isIbKeyUuidRecoveryDeclined() {
        return isEnabled("IB_KEY_UUID_RECOVERY_DECLINED");
    }

    public boolean isIbotAllowed() {
        // Tests the same name as ibotAllowed.
        return isEnabled("IBOT_ALLOWED");
    }

    public boolean isKeyProfileAllowed() {
        return isEnabled("KEY_PROFILE_ALLOWED");
    }

    public boolean isLastTradeInstrumentEnabled() {
        return isEnabled("LAST_TRADE_INSTRUMENT_ENABLED");
    }

    public boolean isLiteUser() {
        // Reads the same name as liteUserFlag, but answers false before loading, not null or a
        // default.
        return isEnabled("LITE_USER");
    }

    public boolean isLoadingAllocations() {
        return isEnabled("LOADING_ALLOCATIONS");
    }

    public boolean isLoggedInOrDemo() {
        // True in a demo build even without a login.
        return Control.getInstance().isLoggedIn() || Control.isDemoBuild();
    }

    public boolean isMidPriceWebHelp() {
        return isEnabled("MID_PRICE_WEB_HELP");
    }

    public boolean isMobileEnabled() {
        return isEnabled("MOBILE_ENABLED");
    }

    public boolean isMoreOptionsAllowed() {
        return isEnabled("MORE_OPTIONS_ALLOWED");
    }

    public boolean isMultiAccount() {
        return isEnabled("MULTI_ACCOUNT");
    }

    public boolean isNewsAllowed() {
        return isEnabled("NEWS_ALLOWED");
    }

    public boolean isNewsWebAppAllowed() {
        return isEnabled("NEWS_WEB_APP_ALLOWED");
    }

    public boolean isOnDemandAccountListAllowed() {
        return isEnabled("ON_DEMAND_ACCOUNT_LIST_ALLOWED");
    }

    public boolean isOptionChainSettingsAllowed() {
        return isEnabled("OPTION_CHAIN_SETTINGS_ALLOWED");
    }

    public boolean isOptionExerciseAllowed() {
        return isEnabled("OPTION_EXERCISE_ALLOWED");
    }

    public boolean isOptionExerciseDisabled() {
        return isEnabled("OPTION_EXERCISE_DISABLED");
    }

    public boolean isOrdAnyMd() {
        return isEnabled("ORD_ANY_MD");
    }

    public boolean isOrderEditAccountData() {
        return isEnabled("ORDER_EDIT_ACCOUNT_DATA");
    }

    public boolean isPaperTrading() {
        // Paper mode comes from Control, not from the features.
        return Control.getInstance().isPaperMode();
    }

    public boolean isPartitioned() {
        // isPartitioned, isPartitionedPortfolio and partitionedPortfolio all test
        // PARTITIONED_PORTFOLIO. allowsPartitionedPortfolio and partitionedPortfolioAllowed test a
        // different name, ALLOWS_PARTITIONED_PORTFOLIO.
        return isEnabled("PARTITIONED_PORTFOLIO");
    }

    public boolean isPartitionedPortfolio() {
        return isEnabled("PARTITIONED_PORTFOLIO");
    }

    public boolean isPdfAllowed() {
        return isEnabled("PDF_ALLOWED");
    }

    public boolean isPnlIncludeOpenPosition() {
        return isEnabled("PNL_INCLUDE_OPEN_POSITION");
    }

    public boolean isPortfolioBuilderAllowed() {
        return isEnabled("PORTFOLIO_BUILDER_ALLOWED");
    }

    public boolean isPortfolioShowZeroPositions() {
        return isEnabled("PORTFOLIO_SHOW_ZERO_POSITIONS");
    }

    public boolean isPresetsAllowed() {
        return isEnabled("PRESETS_ALLOWED");
    }

    public boolean isPrimarySession() {
        return isEnabled("PRIMARY_SESSION");
    }

    public boolean isPrivacyMode() {
        // Tests the same name as privacyModeFlag, but without the not-loaded state.
        return isEnabled("PRIVACY_MODE");
    }

    public boolean isPushSupported() {
        return isEnabled("PUSH_SUPPORTED");
    }

    public boolean isRaltaRaTestCipher() {
        return isEnabled("RALTA_RA_TEST_CIPHER");
    }

    public boolean isRatingsEnabled() {
        return isEnabled("RATINGS_ENABLED");
    }

    public boolean isReadOnly() {
        // isFullAccess also reads this, so adding READ_ONLY turns full access off.
        return isEnabled("READ_ONLY");
    }

    public boolean isReadOnlyAccess() {
        return isEnabled("READ_ONLY_ACCESS");
    }

    public boolean isReadOnlyEnabled() {
        return isEnabled("READ_ONLY_ENABLED");
    }

    public boolean isResearchAllowed() {
        return isEnabled("RESEARCH_ALLOWED");
    }

    public boolean isRoUser() {
        return isEnabled("RO_USER");
    }

    public boolean isRunning() {
        // Gives the same answer as isConnected.
        return Control.getInstance().isConnected();
    }

    public boolean isScannerRunAllowed() {
        return isEnabled("SCANNER_RUN_ALLOWED");
    }

    public boolean isScannersAllowed() {
        return isEnabled("SCANNERS_ALLOWED");
    }

    public boolean isSecureAuthInUse() {
        return isEnabled("SECURE_AUTH_IN_USE");
    }

    public boolean isSettlementCurrencyShortEnabled() {
        return isEnabled("SETTLEMENT_CURRENCY_SHORT_ENABLED");
    }

    public boolean isSha1ReadOnly() {
        return isEnabled("SHA1_READ_ONLY");
    }

    public boolean isShortTitles() {
        return isEnabled("SHORT_TITLES");
    }

    public boolean isSocketDropOnInactivity() {
        return isEnabled("SOCKET_DROP_ON_INACTIVITY");
    }

    /** The session has logged in (its one caller, ClientManager.isLoggedIn, reads it so). */
    public boolean isSsoSession() {
        return Control.getInstance().isLoggedIn();
    }

    public boolean isSupported() {
        return isEnabled("SUPPORTED");
    }

    public boolean isTickColorsSchemaEnabled() {
        return isEnabled("TICK_COLORS_SCHEMA_ENABLED");
    }

    public boolean isTradeLaunchpadEnabled() {
        return isEnabled("TRADE_LAUNCHPAD_ENABLED");
    }

    public boolean isTradingClassEnabled() {
        return isEnabled("TRADING_CLASS_ENABLED");
    }

    public boolean isTradingSettingsEnabled() {
        return isEnabled("TRADING_SETTINGS_ENABLED");
    }

    public boolean isUseNsSecureConnect() {
        return isEnabled("USE_NS_SECURE_CONNECT");
    }

    public boolean isVideoAllowed() {
        return isEnabled("VIDEO_ALLOWED");
    }

    public boolean isVideoSupported() {
        return isEnabled("VIDEO_SUPPORTED");
    }

    public boolean isWatchlistsCloudEnabled() {
        return isEnabled("WATCHLISTS_CLOUD_ENABLED");
    }

    public boolean isWebAppSectionsAllowed() {
        return isEnabled("WEB_APP_SECTIONS_ALLOWED");
    }

    public boolean isWebsocketConnection() {
        return isEnabled("WEBSOCKET_CONNECTION");
    }

    public boolean newsAllowed() {
        // Tests the same name as isNewsAllowed.
        return isEnabled("NEWS_ALLOWED");
    }

    public boolean optionExerciseAllowed() {
        return isEnabled("OPTION_EXERCISE_ALLOWED");
    }

    public boolean partitionedPortfolio() {
        return isEnabled("PARTITIONED_PORTFOLIO");
    }

    public boolean partitionedPortfolioAllowed() {
        // Tests the same name as allowsPartitionedPortfolio, not the name read by
        // partitionedPortfolio.
        return isEnabled("ALLOWS_PARTITIONED_PORTFOLIO");
    }

    public boolean requestAccountSummary() {
        return isEnabled("REQUEST_ACCOUNT_SUMMARY");
    }

    public boolean researchAllowed() {
        return isEnabled("RESEARCH_ALLOWED");
    }

    public boolean resolveTokenType() {
        return isEnabled("RESOLVE_TOKEN_TYPE");
    }

    public boolean reuters2Allowed() {
        return isEnabled("REUTERS2_ALLOWED");
    }

    public boolean shortableAllowed() {
        return isEnabled("SHORTABLE_ALLOWED");
    }

    public boolean showExtraPositionField() {
        return isEnabled("SHOW_EXTRA_POSITION_FIELD");
    }

    public boolean showPnlFields() {
        return isEnabled("SHOW_PNL_FIELDS");
    }

    public boolean startSecureConnect() {
        return isEnabled("START_SECURE_CONNECT");
    }

    public boolean supportsCloudScanners() {
        return isEnabled("SUPPORTS_CLOUD_SCANNERS");
    }

    public boolean supportsCombo() {
        return isEnabled("SUPPORTS_COMBO");
    }

    public boolean supportsEntries() {
        return isEnabled("SUPPORTS_ENTRIES");
    }

    public boolean supportsExtraInfo() {
        return isEnabled("SUPPORTS_EXTRA_INFO");
    }

    public boolean supportsPinned() {
        return isEnabled("SUPPORTS_PINNED");
    }

    public boolean tickerPresetsEnabled() {
        return isEnabled("TICKER_PRESETS_ENABLED");
    }

    public boolean useAccountLabel() {
        return isEnabled("USE_ACCOUNT_LABEL");
    }

    public boolean hasQuaternary() {
        return isEnabled("QUATERNARY");
    }

    public boolean isMdPermitted() {
        return isEnabled("MD_PERMITTED");
    }

    public boolean isMtaAllowed() {
        return isEnabled("MTA_ALLOWED");
    }

    public boolean isPermitted() {
        return isEnabled("PERMITTED");
    }

    public boolean isRestrictedMode() {
        // Like the other plain lookups, this is false before loading and after reset.
        return isEnabled("RESTRICTED_MODE");
    }

    public boolean isWebScannerEnabled() {
        return isEnabled("WEB_SCANNER_ENABLED");
    }

    /** The card list's direct debit entry: as isDirectDebitAvailable. */
    public boolean isPinRequired(boolean debug, Logger2 platform) {
        return isDirectDebitAvailable(debug, platform);
    }

    /** The card list's deposit check entry: as isDepositCheckAvailable. */
    public boolean isPinSaved(boolean debug, Logger2 platform) {
        return isDepositCheckAvailable(debug, platform);
    }

    /** Whether the key's last report (stored by the key library in the platform's preferences) offered direct debit. */
    public boolean isDirectDebitAvailable(boolean debug, Logger2 log) {
        // Only the exact lowercase string true counts. A missing preference, TRUE or any other
        // text gives false, and calling equals on the literal means a null result also gives false
        // instead of throwing.
        return "true".equals(log.getPrefString("DIRECT_DEBIT_AVAILABLE"));
    }

    /** Whether the key's last report offered the deposit of checks. */
    public boolean isDepositCheckAvailable(boolean debug, Logger2 log) {
        // Follows the same exact-match rule on the CHECK_SCAN_AVAILABLE preference and does not
        // consult the feature set.
        return "true".equals(log.getPrefString("CHECK_SCAN_AVAILABLE"));
    }
}
