/*
 * Keeps the quote rows of the current quotes page subscribed to market data and ties the page to
 * watchlist and scanner storage. subscribeRows2 compares each row's visibility flag with two lists
 * of rows already subscribed, subscribing the contract record for visible rows and the underlying
 * record for hidden ones, then sends all changed records in one updateSubscriptions call;
 * unsubscribe and row removal release records the same way. Binding a fragment wires the row
 * listener and page view, and subscribeForCurrentWatchlist obtains a storage key on the worker
 * thread, with currentWatchlist and subscriptionKey guarded by the instance lock. Storage
 * callbacks in watchlistListener are moved to the app thread, and reloadPending records that the
 * page view still owes a refresh.
 */
package atws.activity.quotes;

import android.app.Activity;
import android.support.v4.app.Fragment;

import app.control.BaseItem;
import app.control.Control;
import app.control.ContractRecord;
import app.core.AppLog;
import app.core.ChangeTrackingList;
import app.core.SimulationToggle;
import app.prompt.ContractSpec;
import app.request.RequestAction;
import app.request.SubscriptionItem;
import app.request.WatchlistSubscribeRequest.SubscribeAction;
import alerts.ScannerProfile;
import ar.valsarex.ConnectionInfo;
import data.quote.Quote;

import atws.activity.base.ActivityHost;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.DelegatingActivityHelper;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.KeyParamSubscription;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesController;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.activity.quotes.QuotesTableRow;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.WorkerThread;
import atws.shared.localization.AppResources;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.scanner.WatchlistToCcpStorageMgr;
import atws.shared.ui.table.RowMatcher;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class QuotesSubscription extends DelegatingActivityHelper<QuotesActivity, ContractSpec, ConnectionInfo> implements QuotesController {
    /**
     * Shared by every row added through insertRow; onAttachBase and onUnbindBaseHook point it at
     * the bound fragment or at null, so it must be set through setDataAvailabilityListener before
     * the first attach.
     */
    private QuotesRowListener dataAvailabilityListener;
    /**
     * List handed in by setRows and edited in place by the add and remove methods, so the caller's
     * list sees the same changes.
     */
    private List<QuotesTableRow> rows;
    /**
     * Null until onFragmentAttached; its page view is set on attach and cleared on unbind.
     */
    private QuotePageColumns quotesController;
    private QuotesPageTracker model;
    private boolean ready;
    private boolean visible;
    /**
     * Holds the last value passed to propagateSubscribed.
     */
    private boolean paused;
    private boolean watchlistMode;
    /**
     * True only for the span of resubscribeAll, so that onUnsubscribe skips releaseWatchlist;
     * onUnsubscribe resets it.
     */
    private boolean suspended;
    /**
     * Rows whose own contract record is subscribed; after subscribeRows2 each processed row sits
     * in exactly one of this list and the next.
     */
    private final List<QuotesTableRow> subscribedVisibleRows = new ArrayList();
    /**
     * Rows whose underlying record is subscribed instead of their own, as the mirror of a row that
     * is not visible.
     */
    private final List<QuotesTableRow> subscribedInvisibleRows = new ArrayList();
    /**
     * Watchlist whose storage subscription is in flight or held; the worker task in
     * subscribeForCurrentWatchlist compares it by identity to detect a newer request.
     */
    private SubscriptionItem currentWatchlist;
    /**
     * Key returned by getAndSubscribeWatchlist for currentWatchlist; read and written only under
     * the instance lock.
     */
    private String subscriptionKey;
    /**
     * Set when storage data arrives or fails in a way that needs one more view refresh;
     * reloadIfPending consumes it, while onSubscribed and a watchlist change reset it.
     */
    private final AtomicBoolean reloadPending = new AtomicBoolean();
    private final WatchlistToCcpStorageMgr.WatchlistListener watchlistListener = new WatchlistToCcpStorageMgr.WatchlistListener() {
        @Override
        public void onInitialized() {
            onFinished();
        }

        @Override
        public void onScannersError(SubscribeAction action, String error) {
            // Progress is hidden first, so a failed request never leaves the progress bar showing,
            // whatever follows.
            hideProgress();
            // Only a no-items reply or a failed GET_AND_SUBSCRIBE gets follow-up work; any other
            // action is just logged.
            if (action != null && (action.isNoItems() || action == SubscribeAction.GET_AND_SUBSCRIBE)) {
                UiUtils.runOnAppThread(new Runnable() {
                  @Override
                  public void run() {
                      // Marking save-on-upgrade lets the retry pass the isSaveOnUpgrade check in
                      // subscribeForCurrentWatchlist instead of being ignored.
                      if (action.isNoItems()) {
                          WatchlistToCcpStorageMgr.setSaveOnUpgrade(true);
                          subscribeForCurrentWatchlist();
                      } else if (action == SubscribeAction.GET_AND_SUBSCRIBE) {
                          // The refresh is recorded as pending before it is attempted, so
                          // reloadIfPending can repeat it if no page view is attached yet.
                          reloadPending.set(true);
                          refreshRows();
                      }
                  }
                });
            }
            if (AppLog.isNotEmpty(error)) {
                AppLog.logAlert("QuotesSubscription.IWatchlistFromCcpListener failed" + error);
            }
        }

        @Override
        public void onFinished() {
            // onInitialized also ends here, so both callbacks show progress.
            showProgress();
        }

        @Override
        public void onSourceChanged(final WatchlistToCcpStorageMgr.WatchlistSource source) {
            UiUtils.runOnAppThread(new Runnable() {
                public void run() {
                    // Pages are reloaded without adding a default page before the library is
                    // opened on the new source.
                    reloadPages(false);
                    if (quotesView != null) {
                        quotesView.openWatchlistLibrary(source);
                    }
                }
            });
        }

        @Override
        public void onScannersReceived(final SubscribeAction action, final List<QuotePagePersistentItem> data) {
            AppLog.info(String.format("QuotesSubscription.onWatchlistUpdate: action=%s, data:%s", action, data));
            UiUtils.runOnAppThread(new Runnable() {
              @Override
              public void run() {
                  hideProgress();
                  // Save-on-upgrade is set before onWatchlistUpdated and the retry runs after it,
                  // so the page model is updated first and the retry passes the save-on-upgrade
                  // gate.
                  boolean noItems = action.isNoItems();
                  if (noItems) {
                      WatchlistToCcpStorageMgr.setSaveOnUpgrade(true);
                  }
                  QuotesSubscription.this.onWatchlistUpdated(action, data);
                  if (noItems) {
                      subscribeForCurrentWatchlist();
                  }
              }
            });
        }

        @Override
        public void onScannersError(RequestAction action, String error) {
            QuotesActivity activity = getActivity();
            List<Fragment> fragments = activity != null ? activity.getSupportFragmentManager().getFragments() : null;
            // The error goes to the activity's first fragment; with no activity or no fragments it
            // is dropped.
            Fragment fragment = AppLog.isEmpty(fragments) ? null : fragments.get(0);
            if (fragment != null) {
                UiUtils.showCheckSnackbar(activity, fragment.getView(), AppResources.getString(R.string.SCANNER_SYSTEM_ERROR), false);
            }
        }

        @Override
        public void onScannersReceived(final RequestAction action, final List<QuotePagePersistentItem> data) {
            UiUtils.runOnAppThread(new Runnable() {
                @Override
                public void run() {
                    // Finds the current watchlist among the received items by equals; -1 means the
                    // current page is not in this batch.
                    int n = data.indexOf(currentWatchlist);
                    if (AppLog.isEnabled()) {
                        AppLog.info(String.format("QuotesSubscription.onScannersUpdate:%s/data=%s/page index=%s", action, data, n));
                    }
                    if (n >= 0) {
                        QuotePagePersistentItem item = data.get(n);
                        QuotePage page = getSubscriptionRequest().getCurrentPage();
                        page.copyFrom(item);
                        // The item's params become the page label only when non-empty, so an empty
                        // value keeps the label set by copyFrom.
                        String label = item.getParams();
                        if (AppLog.isNotEmpty(label)) {
                            page.setLabel(label);
                        }
                        if (scannerModel != null) {
                            scannerModel.subscribe();
                        }
                    } else if (reloadPending.compareAndSet(false, true)) {
                        refreshRows();
                    }
                }
            });
        }
    };

    private QuotesScannerModel scannerModel;

    @Override
    protected void onActivityAttached(Activity activity) {
        // The base activity is expected to be a QuotesActivity; attachActivity also pauses the
        // scanner feed.
        QuotesActivity qa = (QuotesActivity) activity;
        attachActivity(qa);
    }

    public QuotesSubscription(BaseSubscription.SubscriptionKey key) {
        // The model exists before registration, so SubscriptionManager never sees an instance
        // without one; onSubscribed registers again on each subscribe.
        super(key);
        model = createModel();
        SubscriptionManager.addSubscription(this);
    }

    @Override
    public QuotesPageTracker getSubscriptionRequest() {
        return model;
    }

    public QuotesRowListener getDataAvailabilityListener() {
        return dataAvailabilityListener;
    }

    public QuotePageColumns getQuotesController() {
        return quotesController;
    }

    @Override
    public List<QuotesTableRow> getQuoteRows() {
        return rows;
    }

    public boolean isReady() {
        return ready;
    }

    public ExpandedRowSubscription getFragmentHelper() {
        // The cast relies on createDelegate returning an ExpandedRowSubscription.
        return (ExpandedRowSubscription) getDelegate();
    }

    public boolean getVisible() {
        return visible;
    }

    public boolean getPaused() {
        return paused;
    }

    public boolean getWatchlistMode() {
        return watchlistMode;
    }

    @Override
    public WatchlistToCcpStorageMgr.WatchlistListener getSubscriptionKey() {
        // Returns the storage listener, not the string held in subscriptionKey.
        return watchlistListener;
    }

    void reloadIfPending() {
        // Atomically consumes the flag, so of several concurrent callers only one refreshes.
        if (reloadPending.compareAndSet(true, false)) {
            refreshRows();
        }
    }

    boolean isReloadNeeded() {
        // A reload is needed whenever no user session exists at all, or a refresh is still
        // pending.
        return !Control.getInstance().stopAuth().hasAnyUserSession() || reloadPending.get();
    }

    boolean isWatchlistReady() {
        // Without any user session the watchlist counts as ready; otherwise readiness follows the
        // storage save-on-upgrade flag.
        return !Control.getInstance().stopAuth().hasAnyUserSession() || WatchlistToCcpStorageMgr.isSaveOnUpgrade();
    }

    public void onFragmentAttached(QuotePageColumns fragment) {
        quotesController = fragment;
    }

    public void setDataAvailabilityListener(QuotesRowListener value) {
        dataAvailabilityListener = value;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void propagateSubscribed(boolean subscribed) {
        paused = subscribed;
    }

    public void setWatchlistMode(boolean watchlistMode) {
        this.watchlistMode = watchlistMode;
    }

    void suspend() {
        this.suspended = true;
    }

    void resume() {
        this.suspended = false;
    }

    @Override
    public void setSubscribed2(boolean visible) {
        // Only stores the flag; reloadPages and other callers use it to mark the page visible.
        this.visible = visible;
    }

    @Override
    protected boolean canSubscribe() {
        return false;
    }

    @Override
    protected KeyParamSubscription<QuotesActivity, ContractSpec, ConnectionInfo> createDelegate() {
        return new ExpandedRowSubscription<>(this);
    }

    protected QuotesPageTracker createModel() {
        return new QuotesPageTracker();
    }

    @Override
    protected void onAttachBase(ActivityHost host) {
        // The host is expected to be a BaseQuotesFragment; it becomes the screen used by the
        // progress and refresh helpers.
        BaseQuotesFragment fragment = (BaseQuotesFragment) host;
        quotesView = fragment;
        dataAvailabilityListener.setFragment(fragment);
        if (quotesController != null) {
            // An existing page view is kept; only a missing one is taken from the fragment's
            // current adapter.
            if (quotesController.getPageView() == null) {
                quotesController.setPageView(fragment.getCurrentAdapter());
            }
        }
        // Runs before the base attach, and returns early unless this is the active quotes context
        // and the storage gates pass.
        subscribeForCurrentWatchlist();
        super.onAttachBase(fragment);
    }

    @Override
    protected void onUnbindBaseHook(ActivityHost host) {
        if (currentWatchlist != null) {
            // The watchlist is unsubscribed and cleared before the key is dropped, so the next
            // attach sees a changed id and subscribes again.
            WatchlistToCcpStorageMgr.unsubscribeWatchlist(currentWatchlist);
            currentWatchlist = null;
        }
        // Runs even with no current watchlist, so any key still held is handed to Control and
        // cleared.
        clearWatchlistKey();
        dataAvailabilityListener.setFragment(null);
        // Selected ids are refreshed while the page view is still set, then the view is dropped.
        quotesController.refreshSelectedIds();
        quotesController.setPageView(null);
        quotesView = null;
        // Clears the scanner's instrument cache but keeps the model, so a later onSubscribed can
        // reuse it for the same scanner id.
        stopUpdater();
        super.onUnbindBaseHook(host);
    }

    /**
     * Synchronized with the worker task in subscribeForCurrentWatchlist that stores the key; the
     * current key, null when none is held, is passed to sendFixMessageRequest before being
     * dropped.
     */
    private synchronized void clearWatchlistKey() {
        Control.getInstance().sendFixMessageRequest(subscriptionKey);
        subscriptionKey = null;
    }

    @Override
    protected void onSubscribed() {
        // Row subscriptions are sent first, then the instance registers, the base subscribes, and
        // only the active context requests its watchlist.
        subscribeRows2();
        SubscriptionManager.addSubscription(this);
        super.onSubscribed();
        if (isActiveContext()) {
            subscribeForCurrentWatchlist();
        }
        QuotePage page = getSubscriptionRequest().getCurrentPage();
        // A scanner model is reused only when its scanner id equals the page's quote id; otherwise
        // a new model is built, any pending refresh is discarded and the view refreshes once.
        if (page.isScanner()) {
            if (scannerModel != null && AppLog.areEqual(scannerModel.getScannerId(), page.getQuoteId())) {
                scannerModel.subscribe();
            } else {
                scannerModel = new QuotesScannerModel(this);
                reloadPending.set(false);
                refreshRows();
            }
        } else {
            // Non-scanner pages need no live scanner feed, so an existing model is unsubscribed.
            pauseUpdater();
        }
        AppLog.logWithFlag("QuotesSubscription  subscribed quotes", true);
        QuotesTableRow.logError(String.format("QtSubscr.subscribe:sz=%s (curr=%s, currSize=%s)",
                getQuoteRows().size(), page, page != null ? page.getRows().size() : 0));
    }

    private void pauseUpdater() {
        if (scannerModel != null) {
            scannerModel.unsubscribe();
        }
    }

    private void stopUpdater() {
        if (scannerModel != null) {
            scannerModel.clearInstrumentsCache();
        }
    }

    private boolean isActiveContext() {
        // Only the subscription whose key equals SubscriptionManager.quotesKey talks to watchlist
        // storage.
        return AppLog.areEqual(SubscriptionManager.quotesKey, getKey());
    }

    @Override
    protected void unregisterFragment(ActivityHost host) {
        super.unregisterFragment(host);
        pauseUpdater();
    }

    protected void attachActivity(QuotesActivity activity) {
        super.onActivityAttached(activity);
        pauseUpdater();
    }

    /**
     * This and the next two status checks return false for any subscription that is not the active
     * quotes context.
     */
    public boolean isCcpAvailable() {
        return isActiveContext() && WatchlistToCcpStorageMgr.isS3ImportPending();
    }

    public boolean isCcpDataReady() {
        return isActiveContext() && WatchlistToCcpStorageMgr.isReservedIdWatchlistsImported();
    }

    public boolean isCcpSynced() {
        return isActiveContext() && WatchlistToCcpStorageMgr.isRegionDefaultWatchlistsImported();
    }

    /**
     * Visible rows need their own record, hidden rows only the underlying one; a row switching
     * sides gets its new subscription and the old one released, adding both records to the batch.
     * Example: previously visible {A}, hidden {C}; now A visible, C visible, D hidden: A is
     * untouched, C gets its contract on and mirror off (two records), D gets a mirror (one
     * record), so three records go out together.
     */
    void subscribeRows2() {
        List<ContractRecord> recordsToSubscribe = new ArrayList<>();
        List<QuotesTableRow> subscribedVisibleRows2 = new ArrayList<>(subscribedVisibleRows);
        List<QuotesTableRow> subscribedInvisibleRows2 = new ArrayList<>(subscribedInvisibleRows);
        // The live lists are copied, then cleared and refilled from the current rows, so rows not
        // matched in this pass remain only in the copies.
        subscribedVisibleRows.clear();
        subscribedInvisibleRows.clear();

        List<QuotesTableRow> newVisibleRows = new ArrayList<>();
        List<QuotesTableRow> newInvisibleRows = new ArrayList<>();
        // Iterates a snapshot of rows.
        List<QuotesTableRow> allRows = new ArrayList<>(rows);

        boolean log = AppLog.isEnabled() && SimulationToggle.isSimulating();

        if (log) {
            AppLog.info("subscribeRows() ----- allRows.num=" + allRows.size() + "; subscribedVisibleRows.num=" + subscribedVisibleRows2.size() + "; subscribedInvisibleRows.num=" + subscribedInvisibleRows2.size());
        }

        for (QuotesTableRow quotesTableRow : allRows) {
            // Null rows, rows without a source and rows whose visibility is null are not put back
            // into either live list.
            if (null != quotesTableRow && null != quotesTableRow.getSource()) {
                Boolean subscribeContract = quotesTableRow.getVisible();
                if (null != subscribeContract) {
                    // remove both tests and drops the prior state, so the copies end up holding
                    // only rows not matched in this pass.
                    boolean oldContractSubscribed = subscribedVisibleRows2.remove(quotesTableRow);
                    boolean oldIndexSubscribed = subscribedInvisibleRows2.remove(quotesTableRow);
                    if (subscribeContract) {
                        if (!oldContractSubscribed) {
                            quotesTableRow.subscribe(quotesController, true);
                            ContractRecord rec = quotesTableRow.getRecord();
                            recordsToSubscribe.add(rec);
                            newVisibleRows.add(quotesTableRow);
                            if (oldIndexSubscribed) {
                                quotesTableRow.unsubscribeMirror(quotesController.getSourceProvider(), true);
                                recordsToSubscribe.add(rec.getUnderlyingRecord());
                            }
                        }
                        subscribedVisibleRows.add(quotesTableRow);
                    } else {
                        if (!oldIndexSubscribed) {
                            quotesTableRow.subscribeMirror(quotesController.getSourceProvider(), true);
                            ContractRecord rec = quotesTableRow.getRecord();
                            recordsToSubscribe.add(rec.getUnderlyingRecord());
                            newInvisibleRows.add(quotesTableRow);
                            if (oldContractSubscribed) {
                                quotesTableRow.unsubscribe(quotesController, true);
                                recordsToSubscribe.add(rec);
                                // With the static sDeferUnsubscribe flag on, the dropped contract
                                // record is also reset.
                                if (sDeferUnsubscribe) {
                                    rec.reset(false);
                                }
                            }
                        }
                        subscribedInvisibleRows.add(quotesTableRow);
                    }
                    continue;
                }
            }
        }

        if (log) {
            int visibleCount = subscribedVisibleRows2.size();
            int invisibleCount = subscribedInvisibleRows2.size();
            AppLog.info(" subscribedVisibleRows.num=" + visibleCount + "; subscribedInvisibleRows.num=" + invisibleCount);
            if( visibleCount > 0 ) {
                AppLog.info("  subscribedVisibleRows=" + subscribedVisibleRows2);
            }
            if( invisibleCount > 0 ) {
                AppLog.info("  subscribedInvisibleRows=" + subscribedInvisibleRows2);
            }
        }

        // Rows left in the copies are passed through unsubscribeRow, which checks the live lists.
        collectRecords(recordsToSubscribe, subscribedVisibleRows2);
        collectRecords(recordsToSubscribe, subscribedInvisibleRows2);

        if( log ) {
            int visibleCount = newVisibleRows.size();
            int invisibleCount = newInvisibleRows.size();
            int recordCount = recordsToSubscribe.size();

            AppLog.info("  newVisibleRows.num=" + visibleCount
                + "; newInvisibleRows.num=" + invisibleCount
                + "; recordsToSubscribe.num=" + recordCount);
            if( visibleCount > 0 ) {
                AppLog.info("  newVisibleRows=" + newVisibleRows);
            }
            if( invisibleCount > 0 ) {
                AppLog.info("  newInvisibleRows=" + newInvisibleRows);
            }
            if( recordCount > 0 ) {
                AppLog.info("   records[num=" + recordCount + "]=" + recordsToSubscribe);
            }
        }
        // All changes go out in one updateSubscriptions call; submitRecords skips an empty batch.
        submitRecords(recordsToSubscribe);
        QuotesTableRow.logError("QtSubscr.subscribe: sz=" + allRows.size());
    }

    protected void submitRecords(List<ContractRecord> recordsToSubscribe) {
        if (!recordsToSubscribe.isEmpty()) {
            Control.getInstance().updateSubscriptions(recordsToSubscribe);
        }
    }

    /**
     * Rows held in neither live list give no record and are skipped.
     */
    private void collectRecords(List<ContractRecord> records, List<QuotesTableRow> rows) {
      for (QuotesTableRow row : rows) {
          ContractRecord rec = unsubscribeRow(row);
          if (rec != null) {
              records.add(rec);
          }
      }
    }

    @Override
    protected void onUnsubscribe() {
        if( AppLog.isEnabled() )
            AppLog.info("QuotesSubscription.unsubscribe() subscribedVisible " + subscribedVisibleRows.size() + "; subscribedInvisible " + subscribedInvisibleRows.size() );

        // The base unsubscribe runs before the row records are released.
        super.onUnsubscribe();

        List<ContractRecord> records = new ArrayList<>();
        // Every row is offered to unsubscribeRow, which releases only rows still held in a live
        // list.
        collectRecords(records, rows);
        submitRecords(records);
        // A suspended unsubscribe, as done by resubscribeAll, skips releaseWatchlist; the flag is
        // always cleared afterwards.
        if (!suspended && !rows.isEmpty()) {
            releaseWatchlist();
        }
        suspended = false;
        AppLog.logWithFlag("QuotesSubscription unsubscribed quotes", true);
    }

    /**
     * Returns the contract record for a visible row, the underlying record for a hidden one, or
     * null when the row is in neither list; the row leaves whichever list held it.
     */
    private ContractRecord unsubscribeRow(QuotesTableRow row) {
        ContractRecord rec = null;
        if (subscribedVisibleRows.remove(row)) {
            row.unsubscribe(quotesController, true);
            rec = row.getRecord();
        }

        if (subscribedInvisibleRows.remove(row)) {
            row.unsubscribeMirror(quotesController.getSourceProvider(), true);
            // A row without a record yields null here, so no underlying record is submitted for
            // it.
            rec = row.getRecord() != null ? row.getRecord().getUnderlyingRecord() : null;
        }
        return rec;
    }

    @Override
    public void resubscribeAll() {
        // Marks the unsubscribe as suspended so releaseWatchlist is skipped, then pauses the
        // scanner and subscribes everything again.
        suspended = true;
        onUnsubscribe();
        pauseUpdater();
        onSubscribed();
    }

    public void setRows(List<QuotesTableRow> p_rows) {
        rows = p_rows;

        QuotesTableRow activeRow = null;

        // Only the first active row counts.
        for (QuotesTableRow quotesTableRow : p_rows) {
            if (quotesTableRow.isActive()) {
                activeRow = quotesTableRow;
                break;
            }
        }

        ExpandedRowSubscription subscription = getFragmentHelper();
        Object key = subscription.getKey();

        if (activeRow != null) {
            ContractSpec contract = activeRow.getContract();
            // The expanded-row delegate moves to the active contract only when it differs from the
            // current key; with no active row the delegate drops whatever it holds.
            if (!AppLog.areEqual(key, contract)) {
                subscription.unsubscribeObject(key, true);
                subscription.subscribeWithKey(contract, activeRow.getRecordKey());
            }
        } else {
            subscription.unsubscribeObject(key, true);
        }
    }

    public void addScannerRow(QuotePage page, Quote entry, boolean resubscribe) {
        QuotesPageTracker.addQuoteToPage(page, entry);
        QuotesTableRow quotesTableRow = new QuotesTableRow(entry);
        addRowAt(quotesTableRow, resubscribe);
    }

    public void addRow(QuotesTableRow quotesTableRow) {
        addRowAt(quotesTableRow, false);
    }

    public void addRowAt(QuotesTableRow row, boolean subscribe) {
        // Inserts before the last row: with 3 rows the index becomes 2, and with an empty list it
        // is 0.
        int index = getQuoteRows().size();
        if (index > 0) {
            index--;
        } else {
            index = 0;
        }
        insertRow(row, subscribe, index);
    }

    protected void insertRow(QuotesTableRow row, boolean subscribe, int index) {
        // An index outside 0..size falls back to appending and logs an alert; the index from
        // addRowAt always lies in range.
        if (index <= rows.size() && index >= 0) {
            rows.add(index, row);
        } else {
            rows.add(row);
            AppLog.logAlert(String.format("QuotesSubscription: error during added row's index=%s calculation, list size=%s", index, rows.size()));
        }
        row.setListener(dataAvailabilityListener);
        // Rows added while unsubscribed get only the listener and are left for the next
        // subscribeRows2 pass.
        if (isSubscribed()) {
            row.subscribeDefault(quotesController, subscribe);
        }
        // Saves the page model only if the insert marked it changed.
        model.saveIfChanged();
    }

    public void removeScannerRow(QuotePage page, QuotesTableRow row, boolean resubscribe) {
        QuotesPageTracker.removeQuoteFromPage(page, row.getSource());
        removeRow(row, resubscribe);
    }

    public void removeRow(QuotesTableRow row, boolean subscribe) {
        rows.remove(row);
        // The row's release goes out as a one-record batch.
        ContractRecord rec = unsubscribeRow(row);
        if (rec != null) {
            List<ContractRecord> records = new ArrayList<>();
            records.add(rec);
            submitRecords(records);
        }
        // Also drops the expanded-row subscription if it belonged to this row.
        unselectRow(row);
        model.saveIfChanged();
    }

    void syncScannerRows(final List<ContractSpec> specs) {
        final QuotePage page = getSubscriptionRequest().getCurrentPage();
        // The pending flag is claimed before the page type check, so it is set for non-scanner
        // pages too; reload is true only when this call set it.
        final boolean reload = reloadPending.compareAndSet(false, true);
        if (!page.isScanner()) {
            AppLog.info(String.format("QuotesSubscription.syncScannerRows: ignored sine page type=%s", page.getType()));
        } else {
            // The comparison runs on the worker thread; page edits and view refreshes run on the
            // app thread.
            WorkerThread.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    final ChangeTrackingList<Quote> pageRows = page.getRows();
                    // Example: with page specs {A,B} and incoming {B,C}, A's quote is removed and
                    // C is added, provided a Quote built from a spec equals the page's quote for
                    // that spec.
                    final List<Quote> toRemove = UiUtils.filterList(pageRows, new RowMatcher<Quote>() {
                        @Override public boolean matches(Quote item) { return !specs.contains(item.getSpec()); }
                    });
                    final List<ContractSpec> toAdd = UiUtils.filterList(specs, new RowMatcher<ContractSpec>() {
                        @Override public boolean matches(ContractSpec item) { return !pageRows.contains(new Quote(item)); }
                    });
                    AppLog.logWithFlag(String.format("QuotesSubscription.syncScannerRows: toRemove=%s, toAdd=%s, income=%s", toRemove.size(), toAdd.size(), specs), true);
                    if (AppLog.isEmpty(toAdd) && AppLog.isEmpty(toRemove)) {
                        // Nothing to change: the view refreshes only if this call claimed the
                        // pending flag.
                        if (reload) {
                            UiUtils.runOnAppThread(new Runnable() { @Override public void run() {
                                QuotesAdapter pageView = quotesController != null ? quotesController.getPageView() : null;
                                if (pageView != null) {
                                    pageView.refresh();
                                }
                            }});
                        }
                    } else {
                        UiUtils.runOnAppThread(new Runnable() { @Override public void run() {
                            if (!AppLog.isEmpty(toRemove)) {
                                page.getRows().removeAll(toRemove);
                            }
                            for (ContractSpec spec : toAdd) {
                                Quote entry = new Quote(spec);
                                QuotesPageTracker.addQuoteToPage(page, entry);
                            }
                            model.saveIfChanged();
                            // Row state is cleared after saving so the view rebuilds from the
                            // edited page; with no view attached the page is only marked visible.
                            page.clearRowsState();
                            QuotesAdapter pageView = quotesController != null ? quotesController.getPageView() : null;
                            if (pageView != null) {
                                pageView.refresh();
                            } else {
                                setSubscribed2(true);
                            }
                        }});
                    }
                }
            });
        }
    }

    public void saveChangedScanner(final ScannerProfile profile) {
        // Runs after 300 ms and reads the current page when it runs, not when called; a watchlist
        // page rejects the scanner profile and only logs.
        BaseTwsPlatform.postDelayed(new Runnable() {
            @Override
            public void run() {
                QuotePage page = getSubscriptionRequest().getCurrentPage();
                if (page.isWatchlist()) {
                    AppLog.logAlert("QuotesSubscription.saveChangedScanner: got saveScanner for Watchlist=" + page);
                } else {
                    page.setLabel(profile.toJson().toString());
                    page.markChanged();
                    getSubscriptionRequest().saveIfChanged();
                }
            }
        }, 300L);
    }

    public void removeRows(List<QuotesTableRow> rowsToUnsubscribe) {
        // Every released record goes out in one batch after the loop; an empty list does nothing.
        if (!rowsToUnsubscribe.isEmpty()) {
            List<ContractRecord> recordsToUnsubscribe = new ArrayList();
            for (QuotesTableRow quotesTableRow : rowsToUnsubscribe) {
                ContractRecord rec = unsubscribeRow(quotesTableRow);
                rows.remove(quotesTableRow);
                unselectRow(quotesTableRow);
                if (rec != null) {
                    recordsToUnsubscribe.add(rec);
                }
            }
            submitRecords(recordsToUnsubscribe);
        }
    }

    private void unselectRow(QuotesTableRow row) {
        BaseItem contractPositionRow = row.getQuote();
        // Only drops the expanded-row subscription when the row's quote parent is the key the
        // delegate currently holds.
        if (contractPositionRow != null
                && AppLog.areEqual(contractPositionRow.getParent(), getDelegate().getKey())) {
            getDelegate().unsubscribeObject(contractPositionRow.getParent(), true);
        }
    }

    /**
     * Called from onUnsubscribe when rows exist and the unsubscribe is not part of resubscribeAll.
     */
    protected void releaseWatchlist() {
        Control.getInstance().requestAccountSummary();
    }

    public void reloadPagesWithDefault() {
        reloadPages(true);
    }

    public void reloadPages(boolean addDefault) {
        AppLog.info("QuotesSubscription.reLoadPages(addDefPageIfNeeded=" + addDefault + ")");
        getSubscriptionRequest().reload(addDefault);
        // Marks the page visible after the model reloads.
        setSubscribed2(true);
    }

    private void subscribeForCurrentWatchlist() {
        // Returns early unless this is the active quotes context, the client is logged in, a
        // watchlist page has a user session, a scanner page has mobile enabled, storage has
        // finished its save-on-upgrade step, and a page id, when present, matches a stored
        // watchlist.
        if (!isActiveContext()) {
            return;
        }

        Control controlStub = Control.getInstance();
        if (!controlStub.isLoggedIn()) {
            return;
        }

        final QuotePage page = getSubscriptionRequest().getCurrentPage();
        boolean isCcpPage = page.isWatchlist();
        if (isCcpPage && !controlStub.stopAuth().hasAnyUserSession()) {
            return;
        }
        if (page.isScanner() && !controlStub.stopAuth().isMobileEnabled()) {
            return;
        }
        if (!WatchlistToCcpStorageMgr.isSaveOnUpgrade()) {
            AppLog.info("IGNORED subscribeForCurrentWatchlist - ListAction is NOT finished");
            return;
        }
        String pageId = page.getQuoteId();
        if (AppLog.isNotEmpty(pageId) && AppLog.isEmpty(WatchlistToCcpStorageMgr.getWatchlistsByIdOrName(pageId))) {
            return;
        }

        final QuotePagePersistentItem forSubscription = new QuotePagePersistentItem(page);
        String id = forSubscription.getId();
        // A new or different id restarts the storage subscription; the same id as currentWatchlist
        // does nothing.
        if (AppLog.isNotEmpty(id)) {
            // watchlist changed, need to recreate subscription
            if (currentWatchlist == null || !AppLog.areEqual(id, currentWatchlist.getId())) {
                currentWatchlist = forSubscription;
                clearWatchlistKey();
                reloadPending.set(false);
                // The worker checks identity before and after the blocking call: if
                // currentWatchlist was replaced meanwhile, the key it obtained is passed straight
                // to sendFixMessageRequest instead of being stored, so subscriptionKey only ever
                // holds the latest request's key.
                WorkerThread.getInstance().submit(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (QuotesSubscription.this) {
                            if (currentWatchlist != forSubscription) {
                                return;
                            }
                        }
                        String key = WatchlistToCcpStorageMgr.getAndSubscribeWatchlist(forSubscription, watchlistListener);
                        synchronized (QuotesSubscription.this) {
                            if (currentWatchlist == forSubscription) {
                                subscriptionKey = key;
                                return;
                            }
                        }
                        Control.getInstance().sendFixMessageRequest(key);
                    }
                });
                // The view refreshes at once instead of waiting for the storage reply.
                refreshRows();
            }
        } else { // need reload and refresh
            // Without an id a refresh is marked pending; only watchlist pages refresh right away.
            reloadPending.set(true);
            if (isCcpPage) {
                refreshRows();
            }
            if (!forSubscription.isValid()) {
                AppLog.logAlert("QuotesSubscription.subscribeForCurrentWatchlist: failed to subscribe for CCP Watchlist since ID is missing ");
            }
        }
    }

    private void onWatchlistUpdated(final SubscribeAction action, final List<QuotePagePersistentItem> newRows) {
        // && binds tighter than ||, so the condition reads: no items, or a JSON payload with a
        // non-empty list; even then the page is marked visible only when the model needs a reload.
        if (action.isNoItems() || action.hasJsonPayload() && !AppLog.isEmpty(newRows)) {
            if (getSubscriptionRequest().needsReload()) {
                setSubscribed2(true);
            }
        }
        // GET_AND_SUBSCRIBE always marks a refresh pending before attempting it, so
        // reloadIfPending can repeat it when no view is attached.
        if (action.equals(SubscribeAction.GET_AND_SUBSCRIBE)) {
            reloadPending.set(true);
            refreshRows();
        }
        if (quotesView != null) {
            quotesView.refreshIfNeeded();
        }
    }

    private void refreshRows() {
        // Does nothing while no fragment or page view is attached.
        QuotesAdapter pageView = quotesController != null ? quotesController.getPageView() : null;
        if (pageView != null) {
            pageView.refresh();
        }
    }

    private void hideProgress() {
        // Posted to the app thread and checks quotesView there, because the screen may be unbound
        // by the time it runs.
        UiUtils.runOnAppThread(new Runnable() { @Override public void run() {
            if (quotesView != null) {
                quotesView.hideProgressBar();
            }
        }});
    }

    private void showProgress() {
        UiUtils.runOnAppThread(new Runnable() { @Override public void run() {
            if (quotesView != null) {
                quotesView.showProgressBar();
            }
        }});
    }

    public void setWatchlistActive(final boolean active) {
        // The import step runs on the worker thread; the subscribe retry then runs on the app
        // thread, where all of subscribeForCurrentWatchlist's gates are checked again.
        WorkerThread.getInstance().submit(new Runnable() { @Override public void run() {
            WatchlistToCcpStorageMgr.finishS3WatchlistsImport2(active, watchlistListener);
            UiUtils.runOnAppThread(new Runnable() { @Override public void run() {
                subscribeForCurrentWatchlist();
            }});
        }});
    }

    /**
     * Set in onAttachBase and cleared on unbind; null while no fragment is bound.
     */
    private QuotesScreen quotesView;
    /**
     * Static, so it applies to every instance; read only in subscribeRows2.
     */
    public static boolean sDeferUnsubscribe;

    /**
     * Work to run on the screen's activity: at once when one is bound, otherwise when the next
     * one binds.
     */
    protected abstract class ActivityAction {
        /**
         * onAction forwards to runOnActivity; start and clearState drive when it fires.
         */
        private final ActionState state = new ActionState() {
            @Override
            protected void onAction() {
                runOnActivity();
            }
        };

        /**
         * Work for the subclass; call done once it should not run again.
         */
        protected abstract void runOnActivity();

        /**
         * The action is complete; it is not run again.
         */
        protected void done() {
            clearState(state);
        }

        public void execute() {
            // Hands control to the state, which decides whether the action runs now or on a later
            // bind.
            state.start();
        }
    }
}
