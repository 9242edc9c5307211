/*
 * Declares the per-user state that the shared UI reads and writes, on top of PersistentSettings.
 * It covers quote pages and their selected index, bulletin and message data, cloud migration and
 * import flags, option chain and option exercise choices, one-time hint and visibility flags, and
 * the last active screens. Most entries are getter and setter pairs over one value. A few setters
 * take a different type than the matching getter returns, so the stored form is decided by the
 * implementation.
 */
package atws.shared.persistent;

import android.app.Activity;
import android.support.v4.app.Fragment;

import app.params.ParamMap;
import app.prompt.SecType;
import atws.shared.bulletin.ReadBulletinsData;
import app.user.UserInfo;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public interface PersistentStore extends PersistentSettings {

	boolean isHomepagePreloadDisabled();

	boolean showSessionInfo();

	List<QuotePagePersistentItem> getQuotePages();

	ReadBulletinsData getReadBulletinsData();

	ParamMap getMessagesMap();

	String getAllocationGroupsExpandState();

	String getAllocationGroupsSecondaryExpandState();

	boolean isSimplifiedOrderEntryMode();

	boolean isBondAllowed();

	void onSwiftOrderOpened();

	void setAllocationGroupsExpandState(String state);

	void setAllocationGroupsSecondaryExpandState(String state);

	void setSimplifiedOrderEntryMode(boolean value);

	void saveMessages();

	void clearMessages();

	void saveLayouts();

	void setNavExpanded(int id, boolean expanded);

	boolean isNavExpanded(int id);

	void saveCdSections();

	/**
	 * The callback is handed over together with the list; when it runs relative to the write is
	 * left to the implementation.
	 */
	void saveQuotePages(List<QuotePagePersistentItem> list, Runnable callback);

	void setReadBulletinsData(ReadBulletinsData data);

	boolean hasImported();

	void markImported();

	boolean hasOptionPermission();

	void setOptionPermission(boolean state);

	String getPermissionTimestamp();

	void setPermissionTimestamp(String timestamp);

	boolean isSaveWatchlistToCloud();

	void setSaveWatchlistToCloud(boolean yes);

	String getWatchlistMigrateSource();

	boolean isCcpCloudMigrateDone();

	void setCcpCloudMigrateDone(boolean value);

	boolean isCcpScannersCloudMigrateDone();

	void setCcpScannersCloudMigrateDone(boolean value);

	void setPrevImportedPages(List<String> importedIds);

	List<String> getPrevImportedPages();

	boolean isQuotesDirty(boolean checkTimestamp);

	void clearQuotesDirty();

	void markQuotesDirty();

	UserInfo getUserInfo(String raw);

	void clearCaches();

	int getQuotePageIndex();

	void setQuotePageIndex(int index);

	boolean isInitialized();

	boolean isEmptyStore();

	void resetInitialization();

	void markInitialized();

	boolean isDeleteCloudFile();

	void setDeleteCloudFile(boolean delete);

	/**
	 * Returns a raw Class while the setter only accepts Activity subclasses, so the result needs a
	 * cast before it can be used as an Activity class.
	 */
	Class getLastActiveActivity();

	void setLastActiveActivity(Class<? extends Activity> clazz);

	Class getLastActiveFragment();

	void setLastActiveFragment(Class<? extends Fragment> clazz);

	String getGcmRegistrationId();

	String getGcmSenderId();

	void setCloudScanners(String scanners);

	String getCloudScanners();

	boolean isDisplayCashRows();

	void setDisplayCashRows(boolean value);

	void setLastFyiResetTime(long value);

	boolean isOrdAnymdSeen();

	void saveState();

	void setRemembered(boolean value);

	void setEnabled(boolean value);

	boolean hasPaperAccount();

	boolean isSecondFactorDone();

	void setLegacyWatchlistsHidden(boolean value);

	void setOrdAnymdSeen(boolean value);

	boolean isPaperAccountNoLongerPreviewAccepted();

	void setPaperAccountNoLongerPreviewAccepted(boolean value);

	boolean isPushNotificationsEnabled();

	void setPushNotificationsEnabled(boolean value);

	void setPaperUserLoggedInAsApplicant(boolean value);

	void markWatchListChanged();

	boolean isNewUser();

	void clearNewUser();

	boolean isIbbotUserState();

	void decrementIbbotUserState();

	boolean isAllowAutoDelayed();

	void setAllowAutoDelayed(boolean value);

	void setScannerMsgSeen(boolean value);

	boolean isScannerMsgSeen();

	boolean isFaFirstOrderTransmit();

	void setFaFirstOrderTransmit(boolean value);

	void updateFaFirstOrderTransmit();

	void setShowConsolidatedExchange(boolean value);

	boolean isShowConsolidatedExchange();

	/**
	 * Takes only an x-axis zoom factor, and getChartZoom returns that single float.
	 */
	void setChartZoom(float xZoom);

	float getChartZoom();

	/**
	 * Filters are set per SecType, but getSearchFilter returns them all as one String.
	 */
	boolean isSearchFilterSet(SecType type);

	void setSearchFilter(SecType type, boolean value);

	String getSearchFilter();

	void saveChainData(Map<String, String> data);

	Map<String, String> getChainData();

	void saveChainCustomValues(Map<String, String> data);

	Map<String, String> getChainCustomValues();

	void saveChainForUnderlying(String undConId, Map<String, String> data);

	/**
	 * Chain data is stored per underlying and keyed by the underlying's conid string, while
	 * saveChainData and getChainData hold a single map that is not tied to an underlying.
	 */
	Map<String, String> getChainForUnderlying(String undConId);

	int getOptionExerciseSelectedFilterIndex();

	void setOptionExerciseSelectedFilterIndex(int index);

	void setOptionExerciseExpiringInDays(int value);

	int getOptionExerciseExpiringInDays();

	String getOptionExerciseExpiringDaysArray();

	void setOptionExerciseExpiringDaysArray(String value);

	boolean isOrderWheelAdEnabled();

	boolean isExtraPanelLabelEnabled();

	void setOrderSubmitted(boolean submitted);

	void resetOrderWheelAd();

	String getOrderWheelAd();

	/**
	 * Takes a boxed Boolean, so null can be passed besides true and false, while getOrderWheelAd
	 * reads the value back as a String.
	 */
	void setOrderWheelAd(Boolean value);

	/**
	 * Holds a Boolean checked state for each section, keyed by CdSectionWrapperId.
	 */
	Map<CdSectionWrapperId, Boolean> getCdSectionsChecked();

	void setCdSectionsChecked(Map<CdSectionWrapperId, Boolean> checkedSectionsMap);

	String getShownTooltips();

	/**
	 * Takes a single tooltip id, while getShownTooltips returns one String covering all shown
	 * tooltips.
	 */
	void setShownTooltips(String tooltipId);

	boolean isShownMidpriceHelp();

	void setShownMidpriceHelp(boolean val);

	boolean isShownHomePage();

	void setShownHomePage(boolean val);

	boolean isShownWatchlistImport();

	void setShownWatchlistImport(boolean val);

	boolean isWatchlistReservedIdsImported();

	void setWatchlistReservedIdsImported(boolean val);

	boolean isS3ImportPending();

	void setS3ImportPending(boolean val);

	boolean isWatchlistRegionDefaultsImported();

	void setWatchlistRegionDefaultsImported(boolean val);

	/**
	 * LinkedHashSet keeps section ids unique and in insertion order, so the order is part of the
	 * stored value.
	 */
	LinkedHashSet<String> getCdSectionIds();

	void setCdSectionIds(LinkedHashSet<String> sectionIds);

	LinkedHashSet<String> getCdRecentSectionIds();

	void setCdRecentSectionIds(LinkedHashSet<String> recentSections);

	long getLastFyiResetTime();
}
