/*
 * Keeps one user's persistent settings in a preferences store named after that user, held in a
 * static single instance that init creates and that reset or resetInstance drops. The constructor
 * loads quote pages, read bulletins, table layouts, messages, navigation expansions, FYI intros,
 * the search filter, CD sections, combo web app settings and chain settings into memory. Most
 * simple flags are read and written straight through the preferences wrapper. Quote page saves
 * copy the list and hand added and removed watchlists and scanners to the storage manager. They
 * then serialize and write on the worker thread before swapping in the copy. Callers must run init
 * with a user name before getStore returns anything but null.
 */
package atws.shared.persistent;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.Fragment;

import app.user.UserInfo;

import app.control.Control;
import app.core.AppLog;
import app.core.ChangeTrackingList;
import app.core.NetworkIdentity;
import app.params.Encodable;
import app.params.ParamMap;
import app.prompt.ContractSpec;
import app.prompt.SecType;
import app.request.SubscriptionItem;

import atws.shared.activity.quotes.PageType;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.analytics.IntroStorage;
import atws.shared.analytics.RatingIntro;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.WorkerThread;
import atws.shared.bulletin.ReadBulletinsData;
import atws.shared.scanner.WatchlistToCcpStorageMgr;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.RowMatcher;
import atws.shared.util.FeatureToggles;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserPersistentStorage extends BasePersistentStorage implements PersistentStore
{
  /**
   * Key names collected into one public set; several of them, such as initialized, TIME_ZONE,
   * layouts, LAST_ACTIVE_ACTIVITY and the gcm keys, are keys this class reads or writes below.
   */
  public static Set<String> PERSISTENT_KEYS = new HashSet<String>( Arrays.asList(
      "initialized",
      "BULLETINS",
      "LAST_READ_BULLETIN_ID",
      "TIME_ZONE",
      "LAST_ACTIVE_ACTIVITY",
      "layouts",
      "gcm_registration_id",
      "gcm_registration_version",
      "gcm_sender_id",
      "save_watchlist_to_cloud" ) );

  /**
   * The three keys that hold quote page state: the selected page index, the serialized pages and
   * the ids of previously imported pages; resetInitialization removes the first two.
   */
  public static Set<String> QUOTE_KEYS = new HashSet<String>( Arrays.asList( "quote_page_index", "quotes", "prev_imported_pages" ) );

  /**
   * Not final because saveQuotePages replaces it with a fresh copy from the worker thread once the
   * write is done, so a reference taken from getQuotePages may no longer be the live list after a
   * save.
   */
  private ChangeTrackingList<QuotePagePersistentItem> quotePages = new ChangeTrackingList<QuotePagePersistentItem>();
  /**
   * Maps the raw contract string to its parsed UserInfo so each distinct string is parsed once;
   * emptied only by clearCaches.
   */
  private final Map<String, UserInfo> userCache = new HashMap<String, UserInfo>();
  private final IntroStorage<RatingIntro> fyiIntroStorage = new IntroStorage<RatingIntro>();
  private final CdSectionStorage cdSections = new CdSectionStorage();
  private final ComboWebAppSettings comboWebAppSettings = new ComboWebAppSettings();
  private ReadBulletinsData readBulletinsData;
  private List<SecType> searchFilter;
  /**
   * Its pairs are parsed with the plain parser instead of the default one of ParamMap; loaded from
   * the messages key at construction and written back by saveMessages.
   */
  private final ParamMap messagesMap = new ParamMap()
  {
    @Override
    protected ParamParser getPairParser()
    {
      return ParamMap.plainParser;
    }
  };
  /**
   * Expansion state per navigation id, rewritten to nav_expansions on every change.
   */
  private final ParamMap navExpansionsMap = new ParamMap();
  private ChainSettings chainSettings = new ChainSettings();
  /**
   * Null before init, after an init with an empty user name, and after reset or resetInstance.
   */
  private static UserPersistentStorage m_instance;

  /**
   * Belongs to this user only; every getter and setter below reads or writes through it.
   */
  private final PreferencesWrapper m_preferences;

  @Override
  protected PreferencesWrapper getStorage()
  {
    return m_preferences;
  }

  @Override
  public boolean isEmptyStore()
  {
    return m_preferences.isEmpty();
  }

  @Override
  public List<QuotePagePersistentItem> getQuotePages()
  {
    return quotePages;
  }

  @Override
  public ReadBulletinsData getReadBulletinsData()
  {
    return readBulletinsData;
  }

  @Override
  public ParamMap getMessagesMap()
  {
    return messagesMap;
  }

  @Override
  public String getAllocationGroupsExpandState()
  {
    return m_preferences.getString( "ALLOCATION_GROUPS_EXPAND_STATE" );
  }

  @Override
  public String getAllocationGroupsSecondaryExpandState()
  {
    return m_preferences.getString( "ALLOCATION_GROUPS_SECONDARY_EXPAND_STATE" );
  }

  @Override
  public boolean isSimplifiedOrderEntryMode()
  {
    return m_preferences.getBoolean( "SIMPLIFIED_ORDER_ENTRY_MODE", false );
  }

  @Override
  public boolean isBondAllowed()
  {
    return m_preferences.getBoolean( "bond_allowed", false );
  }

  @Override
  public void onSwiftOrderOpened()
  {
    // Read, add one and write back in two separate calls on the wrapper, with no lock taken here.
    m_preferences.putInt( "swift_order_opened", m_preferences.getInt( "swift_order_opened" ) + 1 );
  }

  @Override
  public void setAllocationGroupsExpandState( String state )
  {
    // A null state is stored as an empty string.
    m_preferences.putString( "ALLOCATION_GROUPS_EXPAND_STATE", AppLog.nullToEmpty( state ) );
  }

  @Override
  public void setAllocationGroupsSecondaryExpandState( String state )
  {
    m_preferences.putString( "ALLOCATION_GROUPS_SECONDARY_EXPAND_STATE", AppLog.nullToEmpty( state ) );
  }

  @Override
  public void setSimplifiedOrderEntryMode( boolean value )
  {
    m_preferences.putBoolean( "SIMPLIFIED_ORDER_ENTRY_MODE", value );
  }

  public static UserPersistentStorage getInstance()
  {
    // Returns null until init has run with a non-empty user name.
    return m_instance;
  }

  public static PersistentStore getStore()
  {
    // Same instance as getInstance, typed as the interface, and may likewise be null.
    return getInstance();
  }

  public static PersistentStore getStoreOrThrow() throws NoUserPersistentStorageException
  {
    return getInstanceOrThrow();
  }

  @Override
  public boolean isHomepagePreloadDisabled()
  {
    return m_preferences.getBoolean( "HOMEPAGE_PRELOAD_DISABLED", false );
  }

  @Override
  public boolean showSessionInfo()
  {
    return m_preferences.getBoolean( "SHOW_SESSION_INFO", false );
  }

  public static UserPersistentStorage getInstanceOrThrow() throws NoUserPersistentStorageException
  {
    UserPersistentStorage instance = getInstance();
    // Turns the missing instance into a checked exception so callers must handle the case of no
    // user storage.
    if( instance == null )
    {
      throw new NoUserPersistentStorageException();
    }
    return instance;
  }

  public static String storageName( String storageId )
  {
    // Each id gets its own store name, e.g. id "abc" gives "atws.app.persistance.storage.abc",
    // which keeps one user's settings apart from another's.
    return "atws.app.persistance.storage." + storageId;
  }

  private UserPersistentStorage( String storageId, Context context )
  {
    super();
    // Assigned first because every init step below, and the getStorage call passed to
    // chainSettings, reads through it.
    m_preferences = new PreferencesWrapper( storageName( storageId ), context );
    initQuotePages();
    initReadBulletins();
    AppLog.logWithFlag( "User persistent init!", true );
    // Layouts are held by the static BaseLayoutManager, so loading them here replaces whatever
    // another user left there.
    initLayouts();
    initMessages();
    initNavExpansions();
    initFyiIntro();
    initSearchFilter();
    initCdSections();
    initComboWebApp();
    chainSettings.loadSettings( getStorage() );
    // One-time reset per user store: the first construction clears the app-wide PnL info seen
    // setting and records that it did, so later constructions for the same store leave the setting
    // alone.
    if( !m_preferences.getBoolean( "PNL_INFO_SEEN_RESET_DONE", false ) )
    {
      ApplicationSettings.instance.setPnlInfoSeen( false );
      m_preferences.putBoolean( "PNL_INFO_SEEN_RESET_DONE", true );
    }
    // Same one-time pattern for the app-wide base currency intro.
    if( !m_preferences.getBoolean( "BASE_CURRENCY_INTRO_RESET_DONE", false ) )
    {
      ApplicationSettings.instance.setBaseCurrencyIntroSeen( false );
      m_preferences.putBoolean( "BASE_CURRENCY_INTRO_RESET_DONE", true );
    }
    initShowOrderWheelAd();
  }

  private void initNavExpansions()
  {
    String input = m_preferences.getString( "nav_expansions" );
    // An empty or missing value leaves the map empty rather than parsing nothing.
    if( AppLog.isNotEmpty( input ) )
    {
      navExpansionsMap.load( input );
    }
  }

  private void initMessages()
  {
    String input = m_preferences.getString( "messages" );
    if( AppLog.isNotEmpty( input ) )
    {
      messagesMap.load( input );
    }
  }

  @Override
  public void saveMessages()
  {
    // Encodes the whole map and overwrites the stored value; saveState calls this at logout,
    // clearMessages after clearing.
    String output = messagesMap.encode();
    m_preferences.putString( "messages", output );
  }

  @Override
  public void clearMessages()
  {
    messagesMap.clear();
    // Saving right after clearing makes the empty map stick; without it the old messages would be
    // loaded again at the next construction.
    saveMessages();
  }

  public void initLayouts()
  {
    // Reset before loading so that, when nothing is stored, no layouts from a previous user remain
    // in the manager.
    BaseLayoutManager.resetLayouts();

    String serialized = m_preferences.getString( "layouts" );
    if( !AppLog.isEmpty( serialized ) )
    {
      BaseLayoutManager.loadLayouts( serialized );
    }
  }

  @Override
  public void saveLayouts()
  {
    final String serialized = BaseLayoutManager.getInstance().serializeLayouts();
    // An empty serialization is not written, so the last stored layouts survive instead of being
    // overwritten with nothing.
    if( AppLog.isNotEmpty( serialized ) )
    {
      m_preferences.putString( "layouts", serialized );
    }
  }

  private void initQuotePages()
  {
    // Cleared first so repeated calls, as from clearCaches, don't append to the pages already
    // held.
    quotePages.clear();

    String serialized = m_preferences.getString( "quotes" );
    AppLog.info( "UserPersistentStorage.initQuotePages() content=" + serialized );
    if( !AppLog.isEmpty( serialized ) )
    {
      List<QuotePagePersistentItem> items = QuotePagePersistentItem.parseItems( serialized );
      AppLog.info( " pages=" + items );
      // Keeps only the first MAX_PAGES pages; any extra pages at the end are dropped from memory,
      // while the stored string keeps them until the next save rewrites it.
      if( items != null && items.size() > QuotesPageTracker.MAX_PAGES )
      {
        items = items.subList( 0, QuotesPageTracker.MAX_PAGES );
      }
      if( items != null )
      {
        quotePages.addAll( items );
      }
      // Marks the freshly loaded list clean so runWhenReady does not treat loading as a change and
      // save it straight back.
      quotePages.clearDirty();
    }
  }

  @Override
  public void setNavExpanded( int id, boolean expanded )
  {
    // Each change is encoded and written at once, so expansions have no separate save step.
    navExpansionsMap.setExpanded( id, expanded );
    String output = navExpansionsMap.encode();
    m_preferences.putString( "nav_expansions", output );
  }

  @Override
  public boolean isNavExpanded( int id )
  {
    return navExpansionsMap.isExpanded( id );
  }

  private void initCdSections()
  {
    String input = m_preferences.getString( "ORDERED_CD_SECTIONS" );
    if( !AppLog.isEmpty( input ) )
    {
      cdSections.load( input );
    }
  }

  private void initComboWebApp()
  {
    String input = m_preferences.getString( "COMBO_WEB_APP_SETTINGS" );
    if( AppLog.isNotEmpty( input ) )
    {
      comboWebAppSettings.load( input );
    }
  }

  @Override
  public void saveCdSections()
  {
    // The encode runs on the worker thread, so it captures the section state at the time the task
    // runs, including changes made after this call returns.
    WorkerThread.getInstance().submit( new Runnable()
    {
      @Override
      public void run()
      {
        final String output = cdSections.encode();
        m_preferences.putString( "ORDERED_CD_SECTIONS", output );
      }
    } );
  }

  private void initFyiIntro()
  {
    final String serialized = m_preferences.getString( "FYI_INTRO_STORAGE_ID_2" );
    AppLog.info( "UserPersistentStorage.initFYIIntro() content=" + serialized );
    if( !AppLog.isEmpty( serialized ) )
    {
      fyiIntroStorage.load( serialized );
    }
  }

  public void loadFyiIntros( List<RatingIntro> intros )
  {
    // Delegates to the intro storage that was filled from FYI_INTRO_STORAGE_ID_2 at construction.
    fyiIntroStorage.loadAll( intros );
  }

  public void saveFyiIntros( List<RatingIntro> intros )
  {
    // The in-memory replace happens on the caller's thread, so reads right after this call see the
    // new intros; only encoding and writing are deferred to the worker thread.
    fyiIntroStorage.replaceAll( intros );

    WorkerThread.getInstance().submit( new Runnable()
    {
      @Override
      public void run()
      {
        String toWrite = fyiIntroStorage.encode();
        AppLog.info( "Saving saveFYIIntro: " + toWrite );
        m_preferences.putString( "FYI_INTRO_STORAGE_ID_2", toWrite );
      }
    } );
  }

  public static void init( String userName, Context context )
  {
    // A non-empty name builds a new instance even when one exists; the alert only logs the double
    // init, and the old instance is replaced without its messages or layouts being saved.
    if( AppLog.isNotEmpty( userName ) )
    {
      if( getInstance() != null )
      {
        AppLog.logAlert( "User persistent storage is already initialized!" );
      }
      m_instance = new UserPersistentStorage( userName, context );
      AppLog.logWithFlag( "SharedPersistentStorage.init(): " + m_instance, true );
    }
    else
    {
      // With no user name the instance is dropped without saving.
      resetInstance();
    }

    // Runs after the instance is set, because initTimeZone reads the new user's TIME_ZONE value.
    initTimeZone();

    final PersistentStore store = getStore();

    if( getInstance() != null )
    {
      // A new user always gets simplified order entry switched on, while an existing user keeps
      // the stored choice; the log lines appear only on rooted devices.
      if( getInstance().isNewUser() )
      {
        if( NetworkIdentity.getInstance().isRooted() )
        {
          AppLog.logWithFlag( "UserPersistentStorage.init: new user, forced \"Order Entry Simplified view to ON\"", true );
        }
        getInstance().setSimplifiedOrderEntryMode( true );
      }
      else
      {
        if( NetworkIdentity.getInstance().isRooted() )
        {
          AppLog.logWithFlag( String.format( "UserPersistentStorage.init: \"%s\"", store.isSimplifiedOrderEntryMode() ? "Order Entry Simplified view" : "Order Entry Complex View" ), true );
        }
      }
    }

    // Runs on every init, with or without a user.
    FeatureToggles.reset();
  }

  private static void initTimeZone()
  {
    final PersistentStorage sharedStorage = SharedPersistentStorage.getInstance();

    // Only when a user is present and the shared storage's serialized content is empty; the user's
    // stored TIME_ZONE value is then passed as the key to remove from shared storage.
    if( getInstance() != null && AppLog.isEmpty( sharedStorage.getSerialized() ) )
    {
      String timeZoneId = getInstance().m_preferences.getString( "TIME_ZONE" );
      sharedStorage.removeKey( timeZoneId );
    }
  }

  /**
   * The logout's cleanup: the user's messages and layouts (the columns chosen) are written before the storage is dropped.
   */
  public static void reset()
  {
    if( m_instance != null )
    {
      // Saving before dropping matters because resetInstance alone would lose unsaved messages and
      // layouts.
      m_instance.saveState();
    }
    resetInstance();
  }

  public static void resetInstance()
  {
    // Logs the instance being dropped, then nulls it without saving anything.
    AppLog.logWithFlag( "User persistent storage reset! " + m_instance, true );
    m_instance = null;
  }

  @Override
  public void runWhenReady( Runnable run )
  {
    // A save is needed when the list itself is marked dirty or when any single page reports
    // changes.
    boolean hasChanges = quotePages.isDirty();
    if( !hasChanges )
    {
      for( QuotePagePersistentItem pp : quotePages )
      {
        if( pp.hasChanges() )
        {
          hasChanges = true;
          break;
        }
      }

      if( !hasChanges )
      {
        if( run != null )
        {
          // Nothing to write, so the callback runs at once on the caller's thread.
          run.run();
        }

        return;
      }
    }

    // Here the callback runs later on the worker thread after the write, so callers can't rely on
    // the thread it runs on.
    saveQuotePages( quotePages, run );
  }

  @Override
  public void saveQuotePages( List<QuotePagePersistentItem> list, Runnable callback )
  {
    // Cloud saving is not forced off on this path.
    saveQuotePages( list, false, callback );
  }

  /**
   * Saves the quote pages.
   *
   * @param list         - quote pages to write.
   * @param forceNoCloud - passed on when the added watchlists are saved.
   * @param callback     - to run when completed.
   */
  public void saveQuotePages( List<QuotePagePersistentItem> list, final boolean forceNoCloud, final Runnable callback )
  {
    AppLog.info( "  UserPersistentStorage.saveQuotePages(saveOnUpgrade=" + forceNoCloud + ")... items=" + list );
    // Every page is copied so that edits the caller makes to its items afterwards don't leak into
    // the data the worker thread serializes.
    final ChangeTrackingList<QuotePagePersistentItem> pagesCopy = new ChangeTrackingList<QuotePagePersistentItem>();
    for( QuotePagePersistentItem item : list )
    {
      pagesCopy.add( new QuotePagePersistentItem( item ) );
    }

    AppLog.info( "   pagesCopy=" + pagesCopy );

    // Watchlists to drop locally: pages of the current list that are absent from the new copy and
    // no longer valid; contains compares with the pages' equals.
    final List<SubscriptionItem> removeWatchlists = UiUtils.filterList( new ArrayList<SubscriptionItem>( quotePages ), new RowMatcher<SubscriptionItem>()
    {
      @Override
      public boolean matches( SubscriptionItem obj )
      {
        return obj.getPageType() == PageType.WATCHLIST &&
               !pagesCopy.contains( obj ) &&
               !obj.isValid();
      }
    } );

    // Scanners absent from the new copy, whatever their validity; they are passed to runScanners
    // below.
    final List<SubscriptionItem> removeScanners = UiUtils.filterList( new ArrayList<SubscriptionItem>( quotePages ), new RowMatcher<SubscriptionItem>()
    {
      @Override
      public boolean matches( SubscriptionItem obj )
      {
        return obj.getPageType() == PageType.SCANNER &&
               !pagesCopy.contains( obj );
      }
    } );

    final List<SubscriptionItem> added = new ArrayList<SubscriptionItem>();
    final List<SubscriptionItem> addedScanners = new ArrayList<SubscriptionItem>();

    for( QuotePagePersistentItem item : pagesCopy )
    {
      // Only transient pages with pending changes count as added; their changes are cleared first
      // so the next runWhenReady won't report them again.
      if( item.hasChanges() && item.isTransient() )
      {
        item.clearChanges();

        final PageType type = item.getPageType();
        if( type == PageType.WATCHLIST )
        {
          added.add( item );
        }
        else if( type == PageType.SCANNER )
        {
          addedScanners.add( item );
        }
      }
    }
    // Cleared once every page has been added and processed, so the copy starts clean when it
    // becomes quotePages.
    pagesCopy.clearDirty(); // after loop

    // These hand-offs run on the caller's thread, before the local write is queued.
    WatchlistToCcpStorageMgr.saveWatchLists( added, forceNoCloud );
    WatchlistToCcpStorageMgr.saveScanners( addedScanners );
    WatchlistToCcpStorageMgr.removeLocalWatchlists( removeWatchlists );
    WatchlistToCcpStorageMgr.runScanners( removeScanners );

    WorkerThread.getInstance().submit( new Runnable()
    {
      @Override
      public void run()
      {
        String toWrite = QuotePagePersistentItem.serializeItems( pagesCopy );
        AppLog.info( "    saveQuotePages().run() toWrite=" + toWrite );
        // Must run before the new string is written, because updateDirtyFlag compares it with the
        // previously stored value; writing first would make the two always equal.
        updateDirtyFlag( toWrite, pagesCopy );
        m_preferences.putString( "quotes", toWrite );
        markWatchListChanged();
        // Swapped only after the write, so getQuotePages keeps returning the old list until this
        // task runs.
        quotePages = pagesCopy;
        if( callback != null )
        {
          callback.run();
        }
      }
    } );
  }

  @Override
  public void setReadBulletinsData( ReadBulletinsData data )
  {
    // Written under LAST_READ_BULLETIN_ID, the same key initReadBulletins reads.
    String output = data.encode();
    m_preferences.putString( "LAST_READ_BULLETIN_ID", output );
    readBulletinsData = data;
  }

  private void initReadBulletins()
  {
    String input = m_preferences.getString( "LAST_READ_BULLETIN_ID" );
    // Built even when nothing is stored, so getReadBulletinsData returns an object after
    // construction; how a missing string is parsed is up to ReadBulletinsData.
    readBulletinsData = new ReadBulletinsData( input );
  }

  private void updateDirtyFlag( String serialized, List<QuotePagePersistentItem> items )
  {
    // Three cases: every page hidden, an empty list included, clears the flag; when not yet dirty,
    // the flag is set only if the new string differs from the stored one, e.g. stored "A" and new
    // "B" marks it while new "A" leaves it; when already dirty it is marked again to refresh the
    // stamp.
    boolean allHidden = allPagesHidden( items );
    if( allHidden )
    {
      clearQuotesDirty();
    }
    else if( !isQuotesDirty( false ) )
    {
      final String previous = m_preferences.getString( "quotes" );
      if( !AppLog.areEqual( serialized, previous ) )
      {
        markQuotesDirty();
      }
    }
    else
    {
      markQuotesDirty(); // refresh timestamp
    }
  }

  private boolean allPagesHidden( List<QuotePagePersistentItem> items )
  {
    // An empty list returns true because no page fails the check.
    for( QuotePagePersistentItem item : items )
    {
      if( !item.isHidden() )
      {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean hasImported()
  {
    return m_preferences.getBoolean( "has_imported" );
  }

  @Override
  public void markImported()
  {
    m_preferences.putBoolean( "has_imported", true );
  }

  @Override
  public boolean hasOptionPermission()
  {
    // Counts as permitted when never stored.
    return m_preferences.getBoolean( "has_option_permission", true );
  }

  @Override
  public void setOptionPermission( boolean state )
  {
    m_preferences.putBoolean( "has_option_permission", state );
  }

  @Override
  public String getPermissionTimestamp()
  {
    return m_preferences.getString( "permission_timestamp" );
  }

  @Override
  public void setPermissionTimestamp( String timestamp )
  {
    m_preferences.putString( "permission_timestamp", timestamp );
  }

  @Override
  public boolean isSaveWatchlistToCloud()
  {
    return m_preferences.getBoolean( "save_watchlist_to_cloud", true ); // default - save to cloud
  }

  @Override
  public void setSaveWatchlistToCloud( boolean yes )
  {
    m_preferences.putBoolean( "save_watchlist_to_cloud", yes );
  }

  @Override
  public String getWatchlistMigrateSource()
  {
    return m_preferences.getString( "watchlist_migrate_source" );
  }

  @Override
  public boolean isCcpCloudMigrateDone()
  {
    //noinspection ConstantConditions
    return m_preferences.getBoolean( "ccp_cloud_migrate_done", false );
  }

  @Override
  public void setCcpCloudMigrateDone( boolean value )
  {
    m_preferences.putBoolean( "ccp_cloud_migrate_done", value );
  }

  @Override
  public boolean isCcpScannersCloudMigrateDone()
  {
    return m_preferences.getBoolean( "ccp_scanners_cloud_migrate_done" );
  }

  @Override
  public void setCcpScannersCloudMigrateDone( boolean value )
  {
    m_preferences.putBoolean( "ccp_scanners_cloud_migrate_done", value );
  }

  @Override
  public void setPrevImportedPages( List<String> importedIds )
  {
    // Null removes the key; an empty list writes an empty string, which getPrevImportedPages reads
    // back as null.
    if( importedIds == null )
    {
      m_preferences.remove( "prev_imported_pages" );
    }
    else
    {
      StringBuilder sb = new StringBuilder();
      for( String id : importedIds )
      {
        // The separator goes only between ids, so ids a, b and c are stored with two separators.
        if( sb.length() != 0 )
        {
          sb.append( "\ufffc" );
        }
        sb.append( id );
      }
      m_preferences.putString( "prev_imported_pages", sb.toString() );
    }
  }

  @Override
  public List<String> getPrevImportedPages()
  {
    String alreadyImported = m_preferences.getString( "prev_imported_pages" );
    if( AppLog.isNotEmpty( alreadyImported ) )
    {
      // Splits on the same separator as setPrevImportedPages; String.split drops trailing empty
      // entries, and Arrays.asList returns a fixed-size list that callers can't add to or remove
      // from.
      return Arrays.asList( alreadyImported.split( "\ufffc" ) );
    }
    return null;
  }

  @Override
  public boolean isQuotesDirty( boolean checkTimestamp )
  {
    // A missing key reads as -1 and a stamp must be positive, so an unmarked store is never dirty;
    // with checkTimestamp false any stamp counts, with true only an expired one.
    long stamp = m_preferences.getLong( "quotes_dirty", -1L );
    return stamp > 0 && ( !checkTimestamp || isDirtyExpired( stamp ) );
  }

  /**
   * @return true if the given elapsed-time stamp is at least a minute old or lies ahead of the current elapsed time.
   */
  private boolean isDirtyExpired( long stamp )
  {
    // elapsedRealtime restarts at boot, so a stamp from before a reboot is usually ahead of now
    // and counts as expired; e.g. stamp 10,000 and now 75,000 gives 65,000, which is expired,
    // while now 40,000 gives 30,000, which is not.
    long diff = SystemClock.elapsedRealtime() - stamp;
    return diff < 0 || diff >= 60000L;
  }

  @Override
  public void clearQuotesDirty()
  {
    m_preferences.remove( "quotes_dirty" );
  }

  @Override
  public void markQuotesDirty()
  {
    // Time since boot rather than wall-clock time, to match isDirtyExpired.
    long time = SystemClock.elapsedRealtime();
    m_preferences.putLong( "quotes_dirty", time );
  }

  @Override
  public UserInfo getUserInfo( String raw )
  {
    // Null or empty input yields null and is never cached.
    if( AppLog.isEmpty( raw ) )
    {
      return null;
    }

    // A cache hit returns the same UserInfo object for the same raw string; the map grows with
    // each distinct string until clearCaches.
    UserInfo info = userCache.get( raw );
    if( info == null )
    {
      int conid;
      String route;

      conid = ContractSpec.parseConid( raw );
      route = ContractSpec.extractRoute( raw );

      info = new UserInfo( conid, route );
      userCache.put( raw, info );
    }
    return info;
  }

  @Override
  public void clearCaches()
  {
    userCache.clear();
    // Reloads the pages from the stored string, which drops any unsaved in-memory page changes,
    // then marks the store initialized.
    initQuotePages();
    markInitialized();
  }

  @Override
  public int getQuotePageIndex()
  {
    return m_preferences.getInt( "quote_page_index" );
  }

  @Override
  public void setQuotePageIndex( int index )
  {
    m_preferences.putInt( "quote_page_index", index );
  }

  @Override
  public boolean isInitialized()
  {
    // Either the local flag or the cloud flag is enough.
    return m_preferences.getBoolean( "initialized" ) || isInitializedFromCloud();
  }

  public boolean isInitializedFromCloud()
  {
    return m_preferences.getBoolean( "INITIALIZED_FROM_CLOUD" );
  }

  @Override
  public void resetInitialization()
  {
    // Removes both flags plus the stored pages and page index; the in-memory quotePages list is
    // left as it is.
    m_preferences.remove( "INITIALIZED_FROM_CLOUD" );
    m_preferences.remove( "initialized" );
    m_preferences.remove( "quotes" );
    m_preferences.remove( "quote_page_index" );
  }

  @Override
  public void markInitialized()
  {
    m_preferences.putBoolean( "initialized", true );
  }

  @Override
  public boolean isDeleteCloudFile()
  {
    return m_preferences.getBoolean( "delete_cloud_file" );
  }

  @Override
  public void setDeleteCloudFile( boolean delete )
  {
    m_preferences.putBoolean( "delete_cloud_file", delete );
  }

  @SuppressWarnings( { "unchecked" } )
  @Override
  public Class getLastActiveActivity()
  {
    final String lastActivity = m_preferences.getString( "LAST_ACTIVE_ACTIVITY" );
    try
    {
      // An empty or missing name gives null without any lookup; an unknown class name is logged
      // and also gives null.
      return !AppLog.isEmpty( lastActivity ) ? Class.forName( lastActivity ) : null;
    }
    catch( ClassNotFoundException e )
    {
      AppLog.logAlert( "last activity class not matched existing class name!" + lastActivity );
    }

    return null;
  }

  @Override
  public void setLastActiveActivity( Class<? extends Activity> clazz )
  {
    // Stored by fully qualified name so Class.forName can resolve it later.
    m_preferences.putString( "LAST_ACTIVE_ACTIVITY", clazz.getName() );
  }

  @SuppressWarnings( { "unchecked" } )
  @Override
  public Class getLastActiveFragment()
  {
    String fragmentClassName = m_preferences.getString( "LAST_ACTIVE_FRAGMENT" );

    try
    {
      // Same rules as getLastActiveActivity, for the fragment key.
      return !AppLog.isEmpty( fragmentClassName ) ? Class.forName( fragmentClassName ) : null;
    }
    catch( ClassNotFoundException e )
    {
      AppLog.logAlert( "last fragment class not matched existing class name!" + fragmentClassName );
    }

    return null;
  }

  @Override
  public void setLastActiveFragment( Class<? extends Fragment> clazz )
  {
    m_preferences.putString( "LAST_ACTIVE_FRAGMENT", clazz.getName() );
  }

  public static String joinEncoded( List<? extends Encodable> list, String sep )
  {
    StringBuilder sb = new StringBuilder();
    for( Encodable item : list )
    {
      // The separator goes only between encoded items, so an empty list gives an empty string.
      if( sb.length() > 0 )
      {
        sb.append( sep );
      }
      sb.append( item.encode() );
    }

    return sb.toString();
  }

  @Override
  public String getGcmRegistrationId()
  {
    String regId;
    int savedVerCode;
    // Both keys are read under one lock on the wrapper so the id and its version are taken
    // together.
    synchronized( m_preferences )
    {
      regId = m_preferences.getStringOrDefault( "gcm_registration_id", "" );
      if( AppLog.isEmpty( regId ) )
      {
        return null;
      }
      // A missing version reads as Integer.MIN_VALUE and so won't match the current version code.
      savedVerCode = m_preferences.getInt( "gcm_registration_version", Integer.MIN_VALUE );
    }

    int currentVerCode = UiUtils.getAppVersionCode();
    // An id saved under another app version code is ignored so the caller registers again; e.g.
    // saved 120 and current 121 returns null.
    if( savedVerCode != currentVerCode )
    {
      AppLog.logWithFlag( String.format( "UserPersistentStorage: ignoring saved GCM reg ID since App version changed [%s -> %s], is required new registration.", savedVerCode, currentVerCode ), true );
      return null;
    }

    return regId;
  }

  @Override
  public String getGcmSenderId()
  {
    // An empty or missing sender id comes back as null, not as an empty string.
    String senderId = m_preferences.getStringOrDefault( "gcm_sender_id", "" );
    if( AppLog.isEmpty( senderId ) )
    {
      return null;
    }
    return senderId;
  }

  @Override
  public void setCloudScanners( String scanners )
  {
    m_preferences.putString( "cloud_scanners", scanners );
  }

  @Override
  public String getCloudScanners()
  {
    // As with the sender id, empty or missing yields null.
    String scanners = m_preferences.getStringOrDefault( "cloud_scanners", "" );
    if( AppLog.isEmpty( scanners ) )
    {
      return null;
    }
    return scanners;
  }

  @Override
  public boolean isDisplayCashRows()
  {
    return m_preferences.getBoolean( "display_cash_rows", true );
  }

  @Override
  public void setDisplayCashRows( boolean value )
  {
    m_preferences.putBoolean( "display_cash_rows", value );
  }

  @Override
  public void setLastFyiResetTime( long value )
  {
    m_preferences.putLong( "LAST_FYI_RESET_TIME", value );
  }

  @Override
  public boolean isOrdAnymdSeen()
  {
    return m_preferences.getBoolean( "ORDANYMD_SEEN", false );
  }

  @Override
  public void setOrdAnymdSeen( boolean value )
  {
    m_preferences.putBoolean( "ORDANYMD_SEEN", value );
  }

  @Override
  public boolean isPaperAccountNoLongerPreviewAccepted()
  {
    return m_preferences.getBoolean( "PAPER_ACCOUNT_NO_LONGER_PREVIEW_ACCEPTED", false );
  }

  @Override
  public void setPaperAccountNoLongerPreviewAccepted( boolean value )
  {
    m_preferences.putBoolean( "PAPER_ACCOUNT_NO_LONGER_PREVIEW_ACCEPTED", value );
  }

  @Override
  public boolean isPushNotificationsEnabled()
  {
    return m_preferences.getBoolean( "push_notifications_enabled", true );
  }

  @Override
  public void setPushNotificationsEnabled( boolean value )
  {
    m_preferences.putBoolean( "push_notifications_enabled", value );
  }

  @Override
  public void setPaperUserLoggedInAsApplicant( boolean value )
  {
    m_preferences.putBoolean( "PAPER_USER_LOGGED_IN_AS_APPLICANT", value );
  }

  /**
   * Writes the in-memory messages and layouts to the preferences.
   */
  @Override
  public void saveState()
  {
    saveMessages();
    saveLayouts();
  }

  @Override
  public void setRemembered( boolean value )
  {
    m_preferences.putBoolean( "REMEMBERED", value );
  }

  @Override
  public void setEnabled( boolean value )
  {
    m_preferences.putBoolean( "ENABLED", value );
  }

  /**
   * Read from the flag that setPaperUserLoggedInAsApplicant stores at login.
   */
  @Override
  public boolean hasPaperAccount()
  {
    return m_preferences.getBoolean( "PAPER_USER_LOGGED_IN_AS_APPLICANT", false );
  }

  @Override
  public boolean isSecondFactorDone()
  {
    return m_preferences.getBoolean( "SECOND_FACTOR_DONE", false );
  }

  @Override
  public void setLegacyWatchlistsHidden( boolean value )
  {
    m_preferences.putBoolean( "LEGACY_WATCHLISTS_HIDDEN", value );
  }

  @Override
  public void markWatchListChanged()
  {
    // Wall-clock milliseconds, unlike the quotes dirty stamp, which uses time since boot.
    m_preferences.putLong( "WATCH_LIST_CHANGE_TIMESTAMP", System.currentTimeMillis() );
  }

  /**
   * Thrown by getInstanceOrThrow and getStoreOrThrow when init has not created a user storage.
   */
  public static class NoUserPersistentStorageException extends Exception
  {
  }

  @Override
  public boolean isNewUser()
  {
    // Defaults to true, so a store that never recorded the state counts as a new user until
    // clearNewUser runs.
    return m_preferences.getBoolean( "userstate", true );
  }

  @Override
  public void clearNewUser()
  {
    m_preferences.putBoolean( "userstate", false );
  }

  @Override
  public boolean isIbbotUserState()
  {
    // Starts at 1 when absent and counts as on while above zero; e.g. absent gives 1 and true, one
    // decrement gives 0 and false, and further decrements go negative and stay false.
    return m_preferences.getInt( "ibbot_userstate", 1 ) > 0;
  }

  @Override
  public void decrementIbbotUserState()
  {
    m_preferences.putInt( "ibbot_userstate", m_preferences.getInt( "ibbot_userstate", 1 ) - 1 );
  }

  @Override
  public boolean isAllowAutoDelayed()
  {
    return m_preferences.getBoolean( "allow_auto_delayed" );
  }

  @Override
  public void setAllowAutoDelayed( boolean value )
  {
    m_preferences.putBoolean( "allow_auto_delayed", value );
  }

  @Override
  public void setScannerMsgSeen( boolean value )
  {
    m_preferences.putBoolean( "SCANNER_MSG_SEEN", value );
  }

  @Override
  public boolean isScannerMsgSeen()
  {
    return m_preferences.getBoolean( "SCANNER_MSG_SEEN", false );
  }

  @Override
  public boolean isFaFirstOrderTransmit()
  {
    //noinspection ConstantConditions
    return m_preferences.getBoolean( "FA_FIRST_ORDER_TRANSMIT", false );
  }

  @Override
  public void setFaFirstOrderTransmit( boolean value )
  {
    m_preferences.putBoolean( "FA_FIRST_ORDER_TRANSMIT", value );
  }

  @Override
  public void updateFaFirstOrderTransmit()
  {
    // Only FA accounts are touched: a new user gets false, an existing user with no stored value
    // gets true, and a stored value of an existing user is kept.
    final boolean isFaAccount = Control.getInstance().getOrderManager().isFaAccount();
    if( isFaAccount )
    {
      if( isNewUser() )
      {
        setFaFirstOrderTransmit( false );
      }
      else if( !m_preferences.hasKey( "FA_FIRST_ORDER_TRANSMIT" ) )
      {
        setFaFirstOrderTransmit( true );
      }
    }
  }

  @Override
  public void setShowConsolidatedExchange( boolean value )
  {
    //noinspection ConstantConditions
    m_preferences.putBoolean( "SHOW_CONSOLIDATED_EXCHANGE", value );
  }

  @Override
  public boolean isShowConsolidatedExchange()
  {
    // Both the permission from stopAuth and the user's stored choice must be true; a stored true
    // is ignored while the permission is off.
    boolean value = Control.getInstance().stopAuth().isConsolidatedExchangeAllowed()
                    && m_preferences.getBoolean( "SHOW_CONSOLIDATED_EXCHANGE", false );
    return value;
  }

  @Override
  public void setChartZoom( float xZoom )
  {
    m_preferences.putFloat( "CHART_ZOOM", xZoom );
  }

  @Override
  public float getChartZoom()
  {
    // 1.0 when never stored.
    return m_preferences.getFloat( "CHART_ZOOM", 1.0F );
  }

  @Override
  public boolean isFirstRun()
  {
    // Always true, whatever is stored.
    return true;
  }

  private void initSearchFilter()
  {
    String filterStr = getSearchFilter();
    AppLog.info( "UserPersistentStorage.initSearchFilter() content=" + filterStr );
    // Parses the stored type codes, or the stock types when no filter was ever stored.
    searchFilter = SecType.parseList( filterStr );
  }

  private void initShowOrderWheelAd()
  {
    String ad = m_preferences.getString( "show_order_wheel_ad" );
    // Runs only while the key has never been written: it stores "true" when the last upgrade state
    // names UPGRADE and "false" for any other or missing state.
    if( ad == null )
    {
      String startupMode = ApplicationSettings.instance.getLastUpgradeState();
      BaseTwsPlatform.StartupMode mode = AppLog.isNotEmpty( startupMode ) ? BaseTwsPlatform.StartupMode.valueOf( startupMode ) : null;
      Boolean showAd = mode == BaseTwsPlatform.StartupMode.UPGRADE;
      m_preferences.putString( "show_order_wheel_ad", showAd.toString() );
    }
  }

  @Override
  public boolean isSearchFilterSet( SecType type )
  {
    // Reads the in-memory list, not the preferences.
    return searchFilter.contains( type );
  }

  @Override
  public void setSearchFilter( SecType type, boolean value )
  {
    // Adding is skipped for a type already present and removing for one absent, so the list holds
    // no duplicates; the whole list is rewritten after every call, even when nothing changed.
    if( value )
    {
      if( !searchFilter.contains( type ) )
      {
        searchFilter.add( type );
      }
    }

    if( !value )
    {
      if( searchFilter.contains( type ) )
      {
        searchFilter.remove( type );
      }
    }

    m_preferences.putString( "SEARCH_FILTER", SecType.joinCodes( searchFilter ) );
  }

  @Override
  public String getSearchFilter()
  {
    String result = m_preferences.getString( "SEARCH_FILTER" );
    // Only a missing key falls back to the stock types; a stored empty string is returned as is
    // and means an empty filter.
    if( result == null )
    {
      result = SecType.joinCodes( SecType.getStockTypes() );
    }
    return result;
  }

  @Override
  public void saveChainData( Map<String, String> data )
  {
    // Passes the wrapper so chainSettings writes to this user's store; the matching getters return
    // what chainSettings holds in memory.
    chainSettings.saveData( getStorage(), data );
  }

  @Override
  public Map<String, String> getChainData()
  {
    return chainSettings.getData();
  }

  @Override
  public void saveChainCustomValues( Map<String, String> data )
  {
    chainSettings.saveCustomValues( getStorage(), data );
  }

  @Override
  public Map<String, String> getChainCustomValues()
  {
    return chainSettings.getCustomValues();
  }

  @Override
  public void saveChainForUnderlying( String undConId, Map<String, String> data )
  {
    chainSettings.saveForUnderlying( getStorage(), undConId, data );
  }

  @Override
  public Map<String, String> getChainForUnderlying( String undConId )
  {
    return chainSettings.getForUnderlying( undConId );
  }

  @Override
  public int getOptionExerciseSelectedFilterIndex()
  {
    return m_preferences.getInt( "OPTION_EXERCISE_SELECTED_FILTER_INDEX", 0 );
  }

  @Override
  public void setOptionExerciseSelectedFilterIndex( int index )
  {
    m_preferences.putInt( "OPTION_EXERCISE_SELECTED_FILTER_INDEX", index );
  }

  @Override
  public void setOptionExerciseExpiringInDays( int value )
  {
    m_preferences.putInt( "OPTION_EXERCISE_EXPIRING_IN_DAYS", value );
  }

  @Override
  public int getOptionExerciseExpiringInDays()
  {
    // 10 when never stored, matching the first entry of the default days array below.
    return m_preferences.getInt( "OPTION_EXERCISE_EXPIRING_IN_DAYS", 10 );
  }

  @Override
  public String getOptionExerciseExpiringDaysArray()
  {
    return m_preferences.getStringOrDefault( "OPTION_EXERCISE_EXPIRING_DAYS_ARRAY", "10;20" );
  }

  @Override
  public void setOptionExerciseExpiringDaysArray( String value )
  {
    m_preferences.putString( "OPTION_EXERCISE_EXPIRING_DAYS_ARRAY", value );
  }

  @Override
  public boolean isOrderWheelAdEnabled()
  {
    String showAd = getOrderWheelAd();
    // Missing or empty counts as enabled; otherwise parseBoolean decides, so any value other than
    // "true", ignoring case, disables it, e.g. after resetOrderWheelAd stores "false".
    if( AppLog.isEmpty( showAd ) )
    {
      return true;
    }
    return Boolean.parseBoolean( showAd );
  }

  @Override
  public boolean isExtraPanelLabelEnabled()
  {
    // A missing or empty value counts as enabled, as for the order wheel ad.
    String show = m_preferences.getString( "show_extra_panel_label" );
    return AppLog.isEmpty( show ) || Boolean.parseBoolean( show );
  }

  @Override
  public void setOrderSubmitted( boolean submitted )
  {
    // Stored as the string "true" or "false", not as a boolean.
    m_preferences.putString( "order_submitted", Boolean.toString( submitted ) );
  }

  @Override
  public void resetOrderWheelAd()
  {
    setOrderWheelAd( false );
  }

  @Override
  public String getOrderWheelAd()
  {
    return m_preferences.getString( "show_order_wheel_ad" );
  }

  @Override
  public void setOrderWheelAd( Boolean value )
  {
    // A null value is written as a null string, which isOrderWheelAdEnabled treats as enabled.
    m_preferences.putString( "show_order_wheel_ad", value != null ? value.toString() : null );
  }

  @Override
  public Map<CdSectionWrapperId, Boolean> getCdSectionsChecked()
  {
    return cdSections.getChecked();
  }

  @Override
  public void setCdSectionsChecked( Map<CdSectionWrapperId, Boolean> checkedSectionsMap )
  {
    cdSections.setChecked( checkedSectionsMap );
    // Unlike the section id setters below, this setter queues a save at once.
    saveCdSections();
  }

  @Override
  public String getShownTooltips()
  {
    // Never returns null; a missing value becomes an empty string.
    return AppLog.nullToEmpty( m_preferences.getString( "SHOWN_TOOLTIPS" ) );
  }

  @Override
  public void setShownTooltips( String tooltipId )
  {
    // Replaces the whole stored value with the given string.
    m_preferences.putString( "SHOWN_TOOLTIPS", tooltipId );
  }

  @Override
  public boolean isShownMidpriceHelp()
  {
    //noinspection ConstantConditions
    return m_preferences.getBoolean( "SHOWN_MIDPRICE_HELP", false );
  }

  @Override
  public void setShownMidpriceHelp( boolean val )
  {
    m_preferences.putBoolean( "SHOWN_MIDPRICE_HELP", val );
  }

  @Override
  public boolean isShownHomePage()
  {
    //noinspection ConstantConditions
    return m_preferences.getBoolean( "SHOWN_HOME_PAGE", false );
  }

  @Override
  public void setShownHomePage( boolean val )
  {
    m_preferences.putBoolean( "SHOWN_HOME_PAGE", val );
  }

  @Override
  public boolean isShownWatchlistImport()
  {
    //noinspection ConstantConditions
    return m_preferences.getBoolean( "SHOWN_WATCHLIST_IMPORT", false );
  }

  @Override
  public void setShownWatchlistImport( boolean val )
  {
    m_preferences.putBoolean( "SHOWN_WATCHLIST_IMPORT", val );
  }

  @Override
  public boolean isWatchlistReservedIdsImported()
  {
    //noinspection ConstantConditions
    return m_preferences.getBoolean( "WATCHLIST_RESERVED_IDS_IMPORTED", false );
  }

  @Override
  public void setWatchlistReservedIdsImported( boolean val )
  {
    m_preferences.putBoolean( "WATCHLIST_RESERVED_IDS_IMPORTED", val );
  }

  @Override
  public boolean isS3ImportPending()
  {
    return m_preferences.getBoolean( "S3_IMPORT_PENDING", false );
  }

  @Override
  public void setS3ImportPending( boolean val )
  {
    m_preferences.putBoolean( "S3_IMPORT_PENDING", val );
  }

  @Override
  public boolean isWatchlistRegionDefaultsImported()
  {
    //noinspection ConstantConditions
    return m_preferences.getBoolean( "WATCHLIST_REGION_DEFAULTS_IMPORTED", false );
  }

  @Override
  public void setWatchlistRegionDefaultsImported( boolean val )
  {
    m_preferences.putBoolean( "WATCHLIST_REGION_DEFAULTS_IMPORTED", val );
  }

  @Override
  public LinkedHashSet<String> getCdSectionIds()
  {
    return cdSections.getSectionIds();
  }

  @Override
  public void setCdSectionIds( LinkedHashSet<String> sectionIds )
  {
    // Updates memory only; the ids reach the preferences on the next saveCdSections.
    cdSections.setSectionIds( sectionIds );
  }

  @Override
  public LinkedHashSet<String> getCdRecentSectionIds()
  {
    return cdSections.getRecentSectionIds();
  }

  @Override
  public void setCdRecentSectionIds( LinkedHashSet<String> recentSections )
  {
    cdSections.setRecentSectionIds( recentSections );
  }

  @Override
  public long getLastFyiResetTime()
  {
    // 0 when never stored.
    return m_preferences.getLong( "LAST_FYI_RESET_TIME", 0L );
  }
}
