/*
 * Keeps the user's watchlist and scanner pages in local persistent storage in step with their
 * server-side copies: requests go out through the Control singleton, and the replies are merged
 * into the stored page list. getWatchlistFromCcpCloud2 syncs once per session. It builds its first
 * request from the local pages in createLocalWatchlist2 as an initial setup, an upgrade save or a
 * plain list. The reply is merged on WorkerThread by processCcpWlResponse2, which for a first
 * setup may take reserved-id pages from the reply, apply region defaults, or hold pages in
 * s3Watchlists until finishS3WatchlistsImport2 is called. Scanner replies are merged by
 * processCcpScannersResponse instead. Static flags and subscribedIds carry the session state,
 * reset() clears it, and results reach callers through WatchlistListener, with emptyListener as
 * the no-op fallback.
 */
package atws.shared.scanner;

import alerts.ScannerDescription;
import alerts.ScannerItemsListener;
import alerts.ScannerProfile;
import alerts.SettingsStore;

import atws.shared.ResourceIds;
import atws.shared.activity.base.ConfigSource;
import atws.shared.activity.quotes.PageType;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesController;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.activity.watchlist.QuotesPageManager;
import atws.shared.app.WorkerThread;
import atws.shared.connection.Providers;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.RowMatcher;
import atws.shared.util.ResultCallback;
import atws.shared.util.UiUtils;

import com.connection.util.BaseUtils;

import app.control.Control;
import app.core.AppLog;

import data.rows.WatchlistRow;

import handlers.JsonHandler;
import handlers.MessageHandler;

import messages.GroupedFieldMap;
import messages.Message2;
import messages.MessageParser;
import messages.MessageProxy;
import messages.fields.MessageFields;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.prompt.ContractSpec;

import app.request.DelegatingMessage;
import app.request.EmptySubscriptionItem;
import app.request.RequestAction;
import app.request.SubscriptionItem;
import app.request.WatchlistActionRequest;
import app.request.WatchlistSubscribeRequest;
import app.request.WatchlistSubscribeRequest.SubscribeAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every member used from outside is static, so all callers share one set of session flags. The
 * only instances created are of the nested SequentialWatchlistSaver.
 */
public class WatchlistToCcpStorageMgr {

    /**
     * Watchlist pages held back during a first setup whose local pages came from a cloud migrate
     * source. processInitSetupResponse fills it, and finishS3WatchlistsImport2 puts it in front of
     * the stored list when the import is confirmed. It stays null until the first such setup.
     */
    private static List<QuotePagePersistentItem> s3Watchlists;

    /**
     * Set by getWatchlistFromCcpCloud2 before its request is built, read by createLocalWatchlist2
     * to choose an init-setup request, and cleared with getAndSet(false) when the reply arrives.
     */
    private static final AtomicBoolean initialSetup = new AtomicBoolean();
    /**
     * Guards the once-per-session sync. getAndSet(true) lets only the first qualifying call to
     * getWatchlistFromCcpCloud2 send a request, until reset() clears it again.
     */
    private static final AtomicBoolean ccpWatchlistStorageSynced = new AtomicBoolean();
    /**
     * Ids of the watchlists this session counts as subscribed. trackSubscription adds ids,
     * removeLocalWatchlists removes them, and SequentialWatchlistSaver skips any id already here.
     * It is a copy-on-write list, so the worker thread and the reply callbacks can read and change
     * it without sharing a lock.
     */
    private static final List<String> subscribedIds = new CopyOnWriteArrayList<String>();

    /**
     * First id given to region-default pages. With three predefined pages, applyRegionDefaults2
     * assigns the ids "10", "11" and "12", all inside the 1..99 range that isValidScannerId
     * accepts as reserved.
     */
    private static int regionDefaultIdBase = 10;

    private static Control getController() {
        return Control.getInstance();
    }

    /**
     * Gate for watchlist requests, read from the isPnlIncludeOpenPosition flag of the controller's
     * stopAuth() object. saveWatchlistsSequentially makes the same check inline.
     */
    private static boolean isCcpWatchlistsAllowed() {
        return getController().stopAuth().isPnlIncludeOpenPosition();
    }

    /**
     * Gate for scanner save and run requests. updateScannersInCcpCloud makes the same check
     * inline, together with the login check.
     */
    private static boolean isCcpScannersAllowed() {
        return getController().stopAuth().isScannersAllowed();
    }

    public static void setInitialSetup(boolean flag) {
        initialSetup.set(flag);
    }

    /**
     * Reports whether an upgrade save of the whole local list was chosen. createLocalWatchlist2
     * and the pre-migration branch of processCcpWlResponse2 set it, and reset() does not clear it.
     */
    public static boolean isSaveOnUpgrade() {
        return saveOnUpgrade.get();
    }

    public static void setSaveOnUpgrade(boolean flag) {
        saveOnUpgrade.set(flag);
    }

    /**
     * Runs callback once it is done: right away when logged out or when scanners are not allowed,
     * otherwise from the reply or the error handler. The request either uploads the saved scanner
     * profiles or lists the scanner pages already stored.
     */
    public static void updateScannersInCcpCloud(final Runnable callback) {
        final Control controller = getController();
        if (!controller.isLoggedIn() || !controller.stopAuth().isScannersAllowed()) {
            callback.run();
            return;
        }

        // Any stored scanner page with a non-blank field or id means the server copy already
        // exists, so no upload is made.
        boolean hasScannerAsWatchlist = hasCppCloudAttribute(PageType.SCANNER);
        final boolean migrated = UserPersistentStorage.getStore().isCcpScannersCloudMigrateDone();

        AppLog.logWithFlag(String.format("WatchlistToCcpStorageMgr.updateScannersInCcpCloud: %s, Scanners migration flag=%s",
                hasScannerAsWatchlist ? "Some scanner already is as Watchlist" : "No any scanners as Watchlist",
                migrated ? "DONE" : "Not Performed"), true);

        WatchlistActionRequest request;
        // Local scanner profiles are uploaded only once: when no scanner page has a field or id,
        // migration has not been done, and saved scanner settings exist.
        // Otherwise the known scanners are just listed.
        if (!hasScannerAsWatchlist && !migrated && !AppLog.isNullOrEmpty(ApplicationSettings.instance.getScanners())) {
            // Each parsed ScannerProfile becomes a ScannerDataSource item, and all of them go to
            // the server in one batch save.
            List<ScannerProfile> profiles = SettingsStore.parseRecords(ApplicationSettings.instance.getScanners());
            List<SubscriptionItem> items = new ArrayList<SubscriptionItem>();
            for (ScannerProfile profile : profiles) {
                items.add(new ScannerDataSource(profile));
            }
            request = WatchlistActionRequest.saveBatch(items);
        } else {
            request = WatchlistActionRequest.list(getWatchlistsByType(PageType.SCANNER));
        }

        controller.sendMessage(request, new MessageHandler() {
            @Override
            protected void handleMessage(MessageProxy msg) {
                // A SAVE reply is not merged here. Other replies are merged with notify false and
                // no listener; since only SAVE may add pages, reply pages unknown locally are only
                // logged.
                RequestAction action = RequestAction.fromCode(msg.getField(MessageFields.ACTION.getValue()));
                if (action != RequestAction.SAVE) {
                    processCcpScannersResponse(msg, null, false);
                }

                // The migrated flag is set after any reply, whether to the upload or to the list.
                // The upload branch is therefore not taken again on later calls.
                if (!migrated) {
                    PersistentStore store = UserPersistentStorage.getStore();
                    if (store != null) {
                        store.setCcpScannersCloudMigrateDone(true);
                    }
                }
                callback.run();
            }

            @Override
            protected void showMessage(String message) {
                // On error the migrated flag stays unset, so a later call can try the upload
                // again; the callback still runs here.
                AppLog.logAlert("WatchlistToCcpStorageMgr.updateScannersInCcpCloud error = " + message);
                callback.run();
            }
        });
    }

    /**
     * Merges the scanner pages parsed from a reply into the stored page list. Pages are matched
     * through indexOf, that is by QuotePagePersistentItem.equals. Dashed pages are removed, known
     * pages are updated through updateFromCcp, and unknown pages are added only for a SAVE reply.
     * If anything changed, the list is saved and the listener gets the parsed pages from the save
     * callback; otherwise it gets an empty list at once.
     */
    private static void processCcpScannersResponse(MessageProxy msg, WatchlistListener listener, boolean notify) {
        RequestAction action = RequestAction.fromCode(msg.getField(MessageFields.ACTION.getValue()));
        List<QuotePagePersistentItem> scanners = parseWatchlistsFromMessage(PageType.SCANNER, msg);
        AppLog.warn("WatchlistToCcpStorageMgr.processCcpScannersResponse:" + action  + ":" +  scanners);

        UserPersistentStorage storage = UserPersistentStorage.getInstance();
        List<QuotePagePersistentItem> localList = storage.getQuotePages();
        List<QuotePagePersistentItem> removeList = new ArrayList<QuotePagePersistentItem>();
        boolean newAdded = false;
        for (QuotePagePersistentItem page : scanners) {
            int index = localList.indexOf(page);
            if (index >= 0) {
                QuotePagePersistentItem local = localList.get(index);
                // A dashed page marks the scanner for removal. It also sets newAdded, so that the
                // removal gets saved.
                if (WatchlistSubscribeRequest.isDashed(page)) {
                    removeList.add(local);
                    newAdded = true;
                } else {
                    // updateFromCcp reports whether the local page changed, and the |= keeps
                    // newAdded true once any page has changed.
                    newAdded |= local.updateFromCcp(page, notify, null);
                }
                continue;
            }
            if (action == RequestAction.SAVE) {
                // A SAVE reply merged without notify stores its new page with a blank hash. With
                // notify true the hash from the reply is kept.
                if (!notify) {
                    page.setHash("");
                }
                localList.add(page);
                newAdded = true;
                continue;
            }
            // For replies other than SAVE, a page with no local match is only logged and dropped.
            AppLog.logAlert(String.format("WatchlistToCcpStorageMgr.processCcpScannersResponse: failed to find %s with name='%s', id='%s'",
                    page.getKind(), page.getSymbol(), page.getId()));
        }

        if (!AppLog.isNullOrEmpty(removeList)) {
            // Removal waits until the loop ends, so the stored list stays whole while later reply
            // pages are still being matched against it.
            localList.removeAll(removeList);
            AppLog.logWithFlag("WatchlistToCcpStorageMgr.processCcpWlResponse: removed watchlist:" + removeList, true);
        }

        if (newAdded) {
            // Change marks are cleared on every stored page, not only on the merged ones, before
            // the save.
            for (QuotePagePersistentItem page : localList) {
                page.clearChanges();
            }
            final WatchlistListener l = listener;
            final List<QuotePagePersistentItem> finalScannerList = scanners;
            final RequestAction finalAction = action;
            // The listener is called from the save callback, so it is told only after
            // saveQuotePages has run its callback.
            storage.saveQuotePages(localList, false, new Runnable() {
                @Override
                public void run() {
                    if (l != null) l.onScannersReceived(finalAction, finalScannerList);
                }
            });
        } else if (listener != null) {
            // Nothing changed, so nothing is saved, but the listener is still told, with an empty
            // list.
            listener.onScannersReceived(action, Collections.<QuotePagePersistentItem>emptyList());
        }
    }

    /**
     * All static fields get their values during class initialisation, before any static method can
     * run, so declaring this one after its accessors does not affect them.
     */
    private static final AtomicBoolean saveOnUpgrade = new AtomicBoolean();

    // builds the initial watchlist request from the local storage
    private static WatchlistSubscribeRequest createLocalWatchlist2() {
        // With no user store, null is returned; getWatchlistFromCcpCloud2 then reports
        // LIST_WATCHLIST with a null list and sends nothing.
        PersistentStore store = UserPersistentStorage.getStore();
        if (store == null) {
            return null;
        }

        // The local variable shadows the field, so the field is reached through the class name.
        final boolean initialSetup = WatchlistToCcpStorageMgr.initialSetup.get();
        AppLog.info("createLocalWatchlist() initialSetup=" + initialSetup);
        if (initialSetup) {
            AppLog.info(" fresh setup: client starts from scratch");
            // The init-setup reply is later routed by processCcpWlResponse2 to
            // processInitSetupResponse.
            return WatchlistSubscribeRequest.initSetup();
        }

        if (verboseLogging) AppLog.info(" non fresh run.");
        // getWatchlistsByType filters a copy of the stored list, so dropping empty items below
        // does not change the stored pages.
        List<SubscriptionItem> watchlists = getWatchlistsByType(PageType.WATCHLIST);

        // empty pages are not sent
        List<SubscriptionItem> reservedPages = new ArrayList<SubscriptionItem>();
        // Empty items are gathered first and removed afterwards; removing them while iterating
        // with for-each would throw ConcurrentModificationException on standard lists.
        for (SubscriptionItem item : watchlists) {
            if (item.isEmpty()) {
                reservedPages.add(item);
            }
        }
        if (!AppLog.isNullOrEmpty(reservedPages)) {
            watchlists.removeAll(reservedPages);
        }


        // This scans all stored watchlist pages again, including the empty ones that were just
        // left out of the request.
        boolean hasCppCloudAttribute = hasCppCloudAttribute(PageType.WATCHLIST);
        if (verboseLogging) AppLog.info("  hasCppCloudAttribute=" + hasCppCloudAttribute);
        // Non-empty local watchlists with no page that has a field or id are treated as an
        // upgrade. The whole list is saved and the store is marked migrated before any reply
        // arrives.
        if (!hasCppCloudAttribute && !AppLog.isNullOrEmpty(watchlists)) {
            // client have watchlists but without new attributes - this is upgrade case.
            if (verboseLogging) AppLog.info("  have watchlists but without CppCloudAttribute - upgrade case = saveWatchlistOnUpgrade");
            // The migrated flag is written before the request goes out. When the reply arrives,
            // processCcpWlResponse2 therefore takes its merge branch rather than its upgrade
            // branch.
            markCcpMigrated(true);

            setSaveOnUpgrade(true);
            return WatchlistSubscribeRequest.saveList(watchlists);
        }

        if (verboseLogging) {
            AppLog.info("  no watchlists or have CppCloudAttribute - just normal listWatchlist");
        }
        // Example: with two pages that have ids and one empty page, a list request is sent for the
        // two non-empty pages only.
        return WatchlistSubscribeRequest.listWatchlist(watchlists);
    }

    /**
     * Returns the stored pages of one kind, matched by enum identity, from a copy of the stored
     * list. It needs a user store to exist, because getStore() is used here without the null check
     * other methods make.
     */
    private static List<SubscriptionItem> getWatchlistsByType(final PageType type) {
        return UiUtils.filterList(new ArrayList<SubscriptionItem>(UserPersistentStorage.getStore().getQuotePages()), new RowMatcher<SubscriptionItem>() {
            @Override
            public boolean matches(SubscriptionItem item) {
                return item.getKind() == type;
            }
        });
    }

    // returns true if any page of the given type has a non-blank field or a non-blank id
    public static boolean hasCppCloudAttribute(PageType type) {
        // Stops at the first match. An empty page list gives false, which lets the upload and
        // upgrade branches in updateScannersInCcpCloud and createLocalWatchlist2 run.
        List<SubscriptionItem> wl = getWatchlistsByType(type);
        boolean hasAttribute = false;
        for (SubscriptionItem item : wl) {
            if (BaseUtils.isNotBlank(item.getField()) || BaseUtils.isNotBlank(item.getId())) {
                hasAttribute = true;
                break;
            }
        }

        return hasAttribute;
    }

    /**
     * Sends a get for one page and returns the message id given by sendMessage. A scanner uses a
     * one-shot action get built from its id and field, and its reply is merged with notify true. A
     * watchlist uses a subscribe-get whose reply goes through sendUpdate on the worker thread; for
     * watchlists the handler is wrapped in DelegatingImpl.
     */
    public static String getAndSubscribeWatchlist(final SubscriptionItem wl, final WatchlistListener listener) {
        final boolean isScanner = wl.getKind() == PageType.SCANNER;
        final Message2 request = isScanner ? WatchlistActionRequest.get(wl.getId(), wl.getField())
                : WatchlistSubscribeRequest.subscribeGet(wl);

        DelegatingMessage.Handler2 handler = new DelegatingMessage.Handler2() {
            @Override
            public void onResponse(JSONObject json, MessageProxy msg) {
                if (isScanner) {
                    processCcpScannersResponse(msg, listener, true);
                } else {
                    sendUpdate(listener, msg);
                }
            }

            @Override
            public void onError(String error) {
                AppLog.logAlert("WatchlistToCcpStorageMgr.getAndSubscribeForWatchlist failed:" + error);
                // The action is read back from the request itself, so the error names the action
                // that failed. Scanner codes map to RequestAction, watchlist codes to
                // SubscribeAction, and each calls the matching onScannersError overload.
                String actionCode = MessageFields.ACTION.getValue(request);
                if (isScanner) {
                    listener.onScannersError(RequestAction.fromCode(actionCode), error);
                } else {
                    listener.onScannersError(WatchlistSubscribeRequest.actionForCode(actionCode), error);
                }
            }
        };

        // a subscription (flag 2) keeps its listener for the pushes that follow the first reply
        return getController().sendMessage(request, isScanner ? handler : new DelegatingMessage.DelegatingImpl(handler));
    }

    /**
     * One-time get, sent through sendRequest rather than sendMessage, whose reply is merged
     * through sendUpdate. SequentialWatchlistSaver passes itself as the listener, so each reply or
     * error here moves it on to the next page.
     */
    public static void getWatchlistSnapshot(SubscriptionItem wl, final WatchlistListener listener) {
        final WatchlistSubscribeRequest request = WatchlistSubscribeRequest.subscribeGetOnce(wl);
        DelegatingMessage.Handler2 handler = new DelegatingMessage.Handler2() {
            @Override
            public void onResponse(JSONObject json, MessageProxy msg) {
                sendUpdate(listener, msg);
            }

            @Override
            public void onError(String error) {
                AppLog.logAlert("WatchlistToCcpStorageMgr.getWatchlistSnapshot failed:" + error);
                listener.onScannersError(request.getAction(), error);
            }
        };

        getController().sendRequest(request, handler);
    }

    /**
     * Sends an unsubscribe for the item. Items with a null or empty id are ignored.
     */
    public static void unsubscribeWatchlist(SubscriptionItem item) {
        if (item == null || AppLog.isNullOrEmpty(item.getId()))
            return;
        WatchlistSubscribeRequest message = WatchlistSubscribeRequest.unsubscribe(item);
        // Replies go to emptyListener, so no UI listener hears of them, and sendUpdate ignores a
        // reply whose action is UNSUBSCRIBE. Unlike removeLocalWatchlists, this leaves the id in
        // subscribedIds.
        sendWatchListMessage2(message, emptyListener);
    }

    /**
     * Moves reply handling from the network callback onto WorkerThread, where the reply's action
     * code picks the path. An unknown code is reported as an error with a null action, UNSUBSCRIBE
     * is ignored, and any other action parses the watchlist pages. An empty parse reports the
     * message's error field; otherwise processCcpWlResponse2 merges the pages, with no runnable
     * and wasInitialSetup false.
     */
    private static void sendUpdate(final WatchlistListener listener, final MessageProxy msg) {
        WorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                String action = msg.getField(MessageFields.ACTION.getValue());
                SubscribeAction wlAction = WatchlistSubscribeRequest.actionForCode(action);
                if (wlAction == null) {
                    AppLog.logAlert("WatchlistToCcpStorageMgr.sendUpdate: unknown action =" + action);
                    // The cast picks the SubscribeAction overload, because a bare null would fit
                    // both onScannersError methods.
                    listener.onScannersError((SubscribeAction) null, "unknown action =" + action);
                    return;
                }
                if (wlAction == SubscribeAction.UNSUBSCRIBE) return; // it's known action

                try {
                    List<QuotePagePersistentItem> respItems = parseWatchlistsFromMessage(PageType.WATCHLIST, msg);
                    if (AppLog.isNullOrEmpty(respItems)) {
                        listener.onScannersError(wlAction, msg.getField(MessageFields.ERROR.getValue()));
                    } else {
                        processCcpWlResponse2(wlAction, respItems, listener, null, false);
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                    listener.onScannersError(wlAction, e.getMessage());
                }
            }
        });
    }

    /**
     * A null or empty list is only logged. Otherwise the listener is the current quotes
     * controller's or emptyListener. When watchlists are not allowed, that listener gets a SAVE
     * error with a null message and nothing is sent. saveOnUpgrade true selects a saveList request
     * for the whole list, the same kind createLocalWatchlist2 sends on upgrade.
     */
    public static void saveWatchLists(List<SubscriptionItem> watchList, boolean saveOnUpgrade) {
        if (AppLog.isNullOrEmpty(watchList)) {
            AppLog.debug("WatchlistToCcpStorageMgr.saveWatchList: nothing to to send to IServer");
            return;
        }

        AppLog.info("saveWatchList() saveOnUpgrade=" + saveOnUpgrade + "; watchlist=" + watchList);
        // getActiveListener never returns null, so the calls below need no check.
        WatchlistListener listener = getActiveListener();

        if (!isCcpWatchlistsAllowed()) {
            listener.onScannersError(SubscribeAction.SAVE, (String) null);
            return;
        }

        WatchlistSubscribeRequest request = saveOnUpgrade ? WatchlistSubscribeRequest.saveList(watchList)
                : WatchlistSubscribeRequest.save(watchList);
        sendWatchListMessage2(request, listener);
    }

    /**
     * Unlike saveWatchLists, an account without scanner rights just returns, and no listener is
     * told. The reply is merged with notify true, so a page unknown locally is stored with the
     * hash it came with.
     */
    public static void saveScanners(List<SubscriptionItem> scanners) {
        if (AppLog.isNullOrEmpty(scanners)) {
            AppLog.debug("WatchlistToCcpStorageMgr.saveScanners: nothing to to send to IServer");
            return;
        }

        AppLog.info("saveWatchList() scanners=" + scanners);
        if (!isCcpScannersAllowed()) {
            return;
        }

        WatchlistActionRequest request = WatchlistActionRequest.save(scanners);
        getController().sendMessage(request, new MessageHandler() {
            @Override
            protected void handleMessage(MessageProxy msg) {
                // The listener is looked up when the reply arrives, not when the request is sent.
                processCcpScannersResponse(msg, getActiveListener(), true);
            }

            @Override
            protected void showMessage(String message) {
                // A failed scanner save is only logged; no listener is told.
                AppLog.info("WatchlistToCcpStorageMgr.saveScanners faeled:" + message);
            }
        });
    }

    /**
     * Uses the quotes controller's subscription key as the listener. It falls back to
     * emptyListener when there is no controller or no key, so callers can invoke the result
     * without null checks.
     */
    private static WatchlistListener getActiveListener() {
        QuotesController controller = Providers.getActivityProvider().getCacheProvider();
        WatchlistListener listener = controller != null ? controller.getSubscriptionKey() : null;
        if (listener == null) {
            listener = emptyListener;
        }
        return listener;
    }

    /**
     * Reads the page name before removal, because removeWatchlist drops the page from the store.
     * idOrName is passed to removeWatchlist as the id, with a null title. The callback runs even
     * when nothing was removed; it then gets the name found earlier, or null.
     */
    public static void deleteWatchlist(String idOrName, final ResultCallback onResult) {
        List<QuotePagePersistentItem> pages = getWatchlistsByIdOrName(idOrName);
        final String watchlistName = !AppLog.isNullOrEmpty(pages) ? pages.get(0).getSymbol() : null;
        QuotePagePersistentItem removed = removeWatchlist(idOrName, (String)null);
        if (removed != null) {
            // Only a page actually removed from the store is unsubscribed on the server and
            // dropped from subscribedIds.
            removeLocalWatchlists(new ArrayList<SubscriptionItem>(Arrays.asList(removed)));
        }

        if (onResult != null) {
            onResult.onResult(watchlistName);
        }
    }

    public static QuotePagePersistentItem renameWatchlist(String id, String newName) {
        return doActionInLocalStorage(LocalWatchlistAction.RENAME, id, newName);
    }

    /**
     * Passes title as the probe title, so a caller holding only a name, like
     * saveWatchlistIntoPersistence, can call it with a null id.
     */
    public static QuotePagePersistentItem removeWatchlist(String id, String title) {
        return doActionInLocalStorage(LocalWatchlistAction.REMOVE, id, title);
    }

    private static enum LocalWatchlistAction {
        REMOVE,
        RENAME
    }

    /**
     * Finds the stored page equal to a probe page and then removes or retitles it in the stored
     * list, saving the whole list. REMOVE builds the probe from both id and title. RENAME builds
     * it from the id only, because title holds the new name. Returns the removed or renamed item,
     * or null when there is no store or no match.
     */
    private static QuotePagePersistentItem doActionInLocalStorage(LocalWatchlistAction action, String id, String title) {
        final PersistentStore store = UserPersistentStorage.getStore();
        if (store == null) {
            AppLog.logAlert("WatchlistToCcpStorageMgr.addWatchlistFromLibrary: user storage isn't initialized");
            return null;
        }

        final List<QuotePagePersistentItem> storageWatchlists = store.getQuotePages();

        // Rename and remove assume that id is not empty
        QuotePage tmp = action == LocalWatchlistAction.RENAME ? new QuotePage(null, false, false, id, null, false)
                : new QuotePage(title, false, false, id, null, false);
        // indexOf relies on QuotePagePersistentItem.equals, so a match follows that rule rather
        // than reference identity.
        int index = storageWatchlists.indexOf(new QuotePagePersistentItem(tmp));
        if (index < 0) {
            AppLog.debug(String.format("WatchlistToCcpStorageMgr.doActionInLocalStorage: watchlist with ID=%s wasn't found in storage", id));
            return null;
        }

        final QuotePagePersistentItem item;
        if (action == LocalWatchlistAction.REMOVE) {
            item = storageWatchlists.remove(index);
        } else if (action == LocalWatchlistAction.RENAME) {
            item = storageWatchlists.get(index);
            item.setTitle(title);
        } else {
            AppLog.logAlert("WatchlistToCcpStorageMgr.doActionInLocalStorage: unknown action=" + action);
            return null;
        }

        // After a removal the current page index moves to the last page; a rename keeps it.
        // Example: four pages, remove one, count is 3, index becomes 2. If no pages remain, the
        // index is left as it was.
        Runnable callback = action == LocalWatchlistAction.REMOVE ? new Runnable() {
            @Override
            public void run() {
                // update currentIndex only if we removed watchlist
                int count = store.getQuotePages().size();
                if (count > 0) {
                    store.setQuotePageIndex(count - 1);
                }
            }
        } : emptyRunnable;
        store.saveQuotePages(storageWatchlists, callback);
        return item;
    }

    /**
     * Sends one closeAll action for the given scanners, only when scanners are allowed and the
     * list is non-empty. Both the reply and the error are only printed to standard error.
     */
    public static void runScanners(List<SubscriptionItem> wl) {
        if (!isCcpScannersAllowed() || AppLog.isNullOrEmpty(wl))
            return;
        getController().sendMessage(WatchlistActionRequest.closeAll(wl), new MessageHandler() {
            @Override
            protected void handleMessage(MessageProxy msg) {
                System.err.println(">>> Mass scanner response = " + msg);
            }

            @Override
            protected void showMessage(String message) {
                System.err.println(">>> Mass scanner response = " + message);
            }
        });
    }

    /**
     * Unsubscribes the pages on the server and forgets their ids locally; the stored page list is
     * not touched. Ids leave subscribedIds right after sending, without waiting for the reply, so
     * a later SequentialWatchlistSaver run will request them again.
     */
    public static void removeLocalWatchlists(List<SubscriptionItem> wl) {
        if (!isCcpWatchlistsAllowed() || AppLog.isNullOrEmpty(wl))
            return;

        WatchlistSubscribeRequest message = WatchlistSubscribeRequest.unsubscribeList(wl);
        sendWatchListMessage2(message, emptyListener);
        for (SubscriptionItem item : wl) {
            subscribedIds.remove(item.getId());
        }
        AppLog.info("WatchlistToCcpStorageMgr.removeLocalWatchList: from local storage " + wl);
    }

    /**
     * Shared sender for watchlist requests. Replies are merged through sendUpdate, and errors are
     * logged and reported to the listener with the request's own action.
     */
    private static void sendWatchListMessage2(final WatchlistSubscribeRequest request, final WatchlistListener listener) {
        AppLog.info("sendWatchListMessage() message=" + request);
        getController().sendMessage(request, new DelegatingMessage.Handler2() {
            @Override
            public void onResponse(JSONObject json, MessageProxy reply) {
                sendUpdate(listener, reply);
            }

            @Override
            public void onError(String error) {
                AppLog.logAlert("WatchlistToCcpStorageMgr.saveWatchList failed:" + error);
                listener.onScannersError(request.getAction(), error);
            }
        });
    }

    /**
     * Returns true if the watchlist request was actually sent to IServer.
     */
    public static boolean getWatchlistFromCcpCloud2(final WatchlistListener listener, final Runnable runnable) {
        // Stays null unless a request is actually sent; the return value is derived from it.
        String msgId = null;
        PersistentStore store = UserPersistentStorage.getStore();
        boolean ccpWatchListsAllowed = isCcpWatchlistsAllowed();
        AppLog.info("getWatchlistFromCcpCloud() ccpWatchListsAllowed=" + ccpWatchListsAllowed + " ccpWatchlistStorageSynced=" +
                ccpWatchlistStorageSynced.get() + "; storage=" + store);

        if (store != null) {
            boolean isCcpCloudMigrateDone = store.isCcpCloudMigrateDone();
            boolean isNewUserState = store.isNewUser();
            // Initial setup is chosen only when watchlists are allowed, migration is not done, and
            // the user is new. Example: allowed, not migrated and new gives true; any one of them
            // failing gives false.
            final boolean markInitialSetup = ccpWatchListsAllowed && !isCcpCloudMigrateDone && isNewUserState;

            if (verboseLogging) {
                AppLog.info(" isNewUserState=" + isNewUserState + "; ccpCloudMigrateDone=" + isCcpCloudMigrateDone + ";  markInitialSetup: " + markInitialSetup);
            }
            setInitialSetup(markInitialSetup);
            // The new-user mark is cleared on every call with a store, so only the first call
            // after it was set can choose initial setup.
            store.clearNewUser();
        }

        // getAndSet(true) comes last in the condition, so the sync flag is consumed only when the
        // user is logged in and watchlists are allowed.
        if (getController().isLoggedIn() && ccpWatchListsAllowed && !ccpWatchlistStorageSynced.getAndSet(true)) {
            if (verboseLogging) AppLog.info("ccpWatchlistStorage not Synced");

            final WatchlistSubscribeRequest request = createLocalWatchlist2();
            // The sync flag was already set by the check above, so later calls send nothing until
            // reset() clears it.
            if (request == null) {
                if (listener != null) {
                    // Throughout this method the listener takes precedence; the runnable runs only
                    // when the listener is null. The cast picks the SubscribeAction overload.
                    listener.onScannersReceived(SubscribeAction.LIST_WATCHLIST, (List<QuotePagePersistentItem>) null);
                } else if (runnable != null) {
                    runnable.run();
                }
                return false;
            }

            msgId = getController().sendMessage(request, new DelegatingMessage.Handler2() {
                @Override
                public void onResponse(JSONObject json, final MessageProxy msg) {
                    // initialSetup is cleared on the first reply, and its old value goes on to
                    // processCcpWlResponse2, which only logs it.
                    boolean wasInitialSetup = initialSetup.getAndSet(false);
                    AppLog.info(" .onReceiveData() wasInitialSetup=" + wasInitialSetup + "; messageProxy=" + msg);
                    final boolean finalWasInitialSetup = wasInitialSetup;
                    // Parsing and merging run on WorkerThread, and the action of the request that
                    // was sent selects the merge path.
                    WorkerThread.getInstance().submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                processCcpWlResponse2(request.getAction(), parseWatchlistsFromMessage(PageType.WATCHLIST, msg), listener, runnable, finalWasInitialSetup);
                            } catch (Exception e) {
                                AppLog.logException(e);
                                if (listener != null) {
                                    listener.onScannersError(request.getAction(), e.getMessage());
                                } else if (runnable != null) {
                                    runnable.run();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    AppLog.logAlert("WatchlistToCcpStorageMgr.getWatchlistFromCcpCloud failed:" + error);
                    if (listener != null) {
                        listener.onScannersError(request.getAction(), error);
                    } else if (runnable != null) {
                        runnable.run();
                    }
                }
            });

            // onInitialized is called right after sending, before any reply arrives, and only on
            // this path.
            if (listener != null) {
                listener.onInitialized();
            }
        } else if (listener != null) {
            listener.onScannersError(SubscribeAction.LIST_WATCHLIST, (String) null);
        } else if (runnable != null) {
            runnable.run();
        }

        // True only when sendMessage returned a non-empty message id.
        return !AppLog.isNullOrEmpty(msgId);
    }

    // adds a new watchlist without id to the local storage
    public static void createWatchlist(String name, ResultCallback callback) {
        // skipSave true keeps the page's row state. With a null id the page is stored locally
        // only, and no server request follows.
        addWatchlistToStorage(PageType.WATCHLIST, null, name, false, callback, true);
    }

    /**
     * Stores the page locally, then asks for its snapshot through saveWatchlistsSequentially, so
     * that its rows come from the server. The snapshot is skipped when the id is empty or already
     * in subscribedIds. A duplicate that is not empty makes the storage step report an error, but
     * the snapshot request is still made.
     */
    public static void addWatchlistToCcp(String id, String name, boolean notify, final ResultCallback callback) {
        addWatchlistToStorage(PageType.WATCHLIST, id, name, notify, callback, false);
        List<QuotePagePersistentItem> list = Arrays.asList(new QuotePagePersistentItem(new QuotePage(name, false, false, id, null, notify)));
        saveWatchlistsSequentially(list, emptyRunnable);
    }

    /**
     * Saves a new scanner definition on the server first. When the reply carries an id, the
     * scanner is added locally through addScannerFromLibrary, using the name from the reply. A
     * reply without an id passes its error field to the callback through showMessage.
     */
    public static void addScannerToCcp(String name, boolean runScanner, final String id, final String hash, final ResultCallback callback) {
        final boolean notify = runScanner;
        List<SubscriptionItem> list = new ArrayList<SubscriptionItem>();
        list.add(new QuotePagePersistentItem(QuotePage.createScanner(null, name, runScanner, id, hash)));
        WatchlistActionRequest request = WatchlistActionRequest.save(list);
        getController().sendMessage(request, new JsonHandler() {
            @Override
            protected void handleJson(JSONObject json, MessageProxy jsonProxy) {
                String conid = jsonProxy.getField(MessageFields.ID.getValue());
                String scannerName = jsonProxy.getField(MessageFields.SERVER_NAME.getValue());
                if (AppLog.isNotEmpty(conid)) {
                    addScannerFromLibrary(conid, scannerName, notify, callback);
                } else {
                    showMessage(jsonProxy.getField(MessageFields.ERROR.getValue()));
                }
            }

            @Override
            protected void showMessage(String message) {
                if (callback != null)
                    callback.onError(message);
            }
        });
    }

    public static void addScannerFromLibrary(final String id, final String name, final boolean notify, final ResultCallback callback) {
        // The limit is checked before any network call. When the limit is reached, callback gets
        // an error if it is not null.
        if (isBelowWatchlistLimit()) {
            // Three chained steps: a get fetches the scanner's hash, a list request with that id
            // and hash follows, and only after the list reply is the page stored. It is stored
            // with the hash as description and the get reply's JSON text as data.
            getController().sendMessage(WatchlistActionRequest.get(id, (String) null), new JsonHandler() {
                @Override
                protected void handleJson(final JSONObject json, MessageProxy jsonProxy) {
                    String serverName = jsonProxy.getField(MessageFields.SERVER_NAME.getValue());
                    final String hash = jsonProxy.getField(MessageFields.HASH.getValue());
                    AppLog.warn("WatchlistToCcpStorageMgr.addScannerFromLibrary Scanner parameters for Scanner id = " + id
                            + " Server name = " + serverName + " Hash = " + hash + " data = " + json);
                    List<SubscriptionItem> items = new ArrayList<SubscriptionItem>();
                    // An anonymous item that answers only the conid and the field is all the list
                    // request needs.
                    items.add(new EmptySubscriptionItem() {
                        @Override
                        public String getConid() {
                            return id;
                        }

                        @Override
                        public String getField() {
                            return hash;
                        }
                    });
                    getController().sendMessage(WatchlistActionRequest.list(items), new MessageHandler() {
                        @Override
                        protected void handleMessage(MessageProxy msg) {
                            saveWatchlistIntoPersistence(PageType.SCANNER, id, name, notify, callback, false, hash, json.toString());
                        }

                        @Override
                        protected void showMessage(String message) {
                            if (callback != null) {
                                callback.onError(message);
                            }
                        }
                    });
                }

                @Override
                protected void showMessage(String message) {
                    if (callback != null) {
                        callback.onError(message);
                    }
                }
            });
        } else if (callback != null) {
            // The message takes MAX_PAGES, as text, as its only argument.
            callback.onError(AppResources.getString(ResourceIds.StringIds.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED,
                    new Object[]{Integer.toString(QuotesPageTracker.MAX_PAGES)}));
        }
    }

    /**
     * Deletes on the server first; the local page is removed only after a successful reply. The
     * callback then gets the name looked up just before removal, or null when no local page
     * matched.
     */
    public static void deleteScanner(final String id, final ResultCallback callback) {
        getController().sendMessage(WatchlistActionRequest.delete(id, null), new JsonHandler() {
            @Override
            protected void handleJson(JSONObject json, MessageProxy jsonProxy) {
                List<QuotePagePersistentItem> pages = getWatchlistsByIdOrName(id);
                String scannerName = !AppLog.isNullOrEmpty(pages) ? pages.get(0).getSymbol() : null;
                removeWatchlist(id, (String) null);
                if (callback != null) {
                    callback.onResult(scannerName);
                }
            }

            // Delete errors are passed to the callback.
            @Override
            protected void showMessage(String message) {
                if (callback != null) {
                    callback.onError(message);
                }
            }
        });
    }

    /**
     * Loads the scanner definition by id, builds a ScannerProfile from it and the server name, and
     * sends that profile as a scanner request. onSymbols carries the failure reasons: they are
     * logged, and the callback gets a generic failure string. onItems wraps the contracts, with
     * id, name and notify, in a ScannerDescription. callback must not be null, because every path
     * calls it without a check.
     */
    public static void runScanner(final String id, final boolean notify, final ResultCallback<ScannerDescription> callback) {
        getController().sendMessage(WatchlistActionRequest.load(id), new JsonHandler() {
            @Override
            protected void handleJson(JSONObject json, MessageProxy jsonProxy) {
                final String serverName = jsonProxy.getField(MessageFields.SERVER_NAME.getValue());
                String hash = jsonProxy.getField(MessageFields.HASH.getValue());
                AppLog.warn("WatchlistToCcpStorageMgr.runScanner Scanner parameters for Scanner id = " + id
                        + " Server name = " + serverName + " Hash = " + hash + " data = " + json);
                ScannerProfile profile = ScannerProfile.fromJson(serverName, json);
                Control.getInstance().sendMessage(profile, new ScannerItemsListener() {
                    @Override
                    public void onSymbols(String[] reasons) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("WatchlistToCcpStorageMgr.runScanner Scanner request fail. Reasons: ");
                        // Reasons are joined with a trailing space each; for example ["a","b"]
                        // gives "... Reasons: a b ".
                        for (String reason : reasons) {
                            builder.append(reason);
                            builder.append(" ");
                        }
                        AppLog.logAlert(builder.toString());
                        callback.onError(AppResources.getString(ResourceIds.StringIds.SCANNER_REQUEST_FAILED));
                    }

                    @Override
                    public void onItems(List<ContractSpec> items) {
                        ScannerDescription description = new ScannerDescription(id, serverName, notify, items);
                        callback.onResult(description);
                    }
                });
            }

            @Override
            protected void showMessage(String message) {
                callback.onError(message);
            }
        });
    }

    // stores a copy of the given page with a "(copy N)" suffix in its title
    public static void addWatchlistFromLibrary(QuotePage page, final ResultCallback<String> callback) {
        // The page limit is checked before storage is touched.
        boolean belowLimit = isBelowWatchlistLimit();
        int copies = 0;
        if (belowLimit) {
            final QuotePagePersistentItem copy = QuotePagePersistentItem.createCopy(page);
            // The title is built in two steps: the name plus " (" and the localized copy word,
            // then a count and ")". Example: with the word copy, "Tech" first becomes "Tech
            // (copy". If two stored titles contain that text it ends as "Tech (copy 2)", otherwise
            // as "Tech (copy)".
            copy.setTitle(copy.getSymbol() + " (" + AppResources.getString(ResourceIds.StringIds.COPY));
            final PersistentStore store = UserPersistentStorage.getStore();
            if (store == null) {
                AppLog.logAlert("WatchlistToCcpStorageMgr.addWatchlistFromLibrary: user storage isn't initialized");
                if (callback != null) {
                    callback.onError("WatchlistToCcpStorageMgr.addWatchlistFromLibrary: user storage isn't initialized");
                }
                return;
            }
            List<QuotePagePersistentItem> storageWatchlists = store.getQuotePages();
            for (QuotePagePersistentItem item : storageWatchlists) {
                // This is a substring match, so "Tech (copy" and "My Tech (copy 1)" both count
                // toward the number.
                if (item.getSymbol().contains(copy.getSymbol())) {
                    copies++;
                }
            }
            if (copies > 0) {
                copy.setTitle(copy.getSymbol() + " " + copies + ")");
            } else {
                copy.setTitle(copy.getSymbol() + ")");
            }
            storageWatchlists.add(copy);
            store.saveQuotePages(storageWatchlists, new Runnable() {
                @Override
                public void run() {
                    // The new copy becomes the current page: the index is set to the last position
                    // once the save has run.
                    store.setQuotePageIndex(store.getQuotePages().size() - 1);
                    if (callback != null) {
                        callback.onResult(copy.getSymbol());
                    }
                }
            });
        } else {
            // On this path callback is called without a null check, so it must not be null when
            // the limit is reached.
            callback.onError(AppResources.getString(ResourceIds.StringIds.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED,
                    new Object[]{Integer.toString(QuotesPageTracker.MAX_PAGES)}));
        }
    }

    /**
     * Thin wrapper for watchlists created or added by id; no description or data is passed.
     */
    private static void addWatchlistToStorage(PageType type, String id, String title, boolean notify, ResultCallback callback, boolean skipSave) {
        saveWatchlistIntoPersistence(type, id, title, notify, callback, skipSave, null, null);
    }

    /**
     * Adds one watchlist or scanner page to the stored list, saves it, and makes it the current
     * page. A stored page equal to the new one is replaced if it is empty; otherwise the new page
     * is rejected with a name-in-use error. skipSave false clears the new page's row state before
     * it is stored.
     */
    private static void saveWatchlistIntoPersistence(final PageType type, String id, String title, boolean notify, ResultCallback callback,
                                                     boolean skipSave, String description, Object data) {
        final PersistentStore store = UserPersistentStorage.getStore();
        if (store == null) {
            AppLog.logAlert("WatchlistToCcpStorageMgr.addWatchlistFromLibrary: user storage isn't initialized");
            if (callback != null) {
                callback.onError("User storage isn't initialized");
            }
            return;
        }

        final List<QuotePagePersistentItem> storageWatchlists = store.getQuotePages();
        final QuotePage page = type == PageType.WATCHLIST ? new QuotePage(title, false, false, id, null, notify)
                : QuotePage.createScanner(id, title, notify, description, (String) data);

        // A probe item built from the new page finds an existing entry through equals.
        int index = storageWatchlists.indexOf(new QuotePagePersistentItem(page));
        if (index > -1) { // this watchlist id is already added to storage
            QuotePagePersistentItem duplicatedPage = storageWatchlists.get(index);

            // duplicatePage found but it's empty - remove it
            if (duplicatedPage.isEmpty()) {
                AppLog.debug(String.format("WatchlistToCcpStorageMgr.saveWatchlistIntoPersistence: replaced local empty watchlist by [id=%s, name=%s]", id, title));
                // The empty duplicate is removed by title through removeWatchlist with a null id;
                // that call saves the store and moves the current index itself.
                removeWatchlist(null, duplicatedPage.getSymbol());
            } else {
                AppLog.logAlert("Attempt to add duplicated watchlist " + page);
                if (callback != null)  {
                    callback.onError(AppResources.getString(ResourceIds.StringIds.PAGE_NAME_ALREADY_USED));
                }
                return;
            }
        }

        if (!skipSave) {
            page.clearRowsState();
        }
        storageWatchlists.add(new QuotePagePersistentItem(page));

        final ResultCallback finalCallback = callback;
        store.saveQuotePages(storageWatchlists, new Runnable() {
            @Override
            public void run() {
                // Example: with five stored pages after the save, the current index becomes 4.
                int count = store.getQuotePages().size();
                // update currentIndex
                store.setQuotePageIndex(count -1);

                if (finalCallback != null) {
                    finalCallback.onResult(null);
                }
            }
        });
    }

    /**
     * Counts every stored page, watchlists and scanners alike, against MAX_PAGES. A missing store
     * or an empty list counts as 0, and the result is then true.
     */
    public static boolean isBelowWatchlistLimit() {
        PersistentStore store = UserPersistentStorage.getStore();
        List<QuotePagePersistentItem> wlList = store != null ? store.getQuotePages() : null;
        int storageWlSize = AppLog.isNullOrEmpty(wlList) ? 0 : wlList.size();
        return storageWlSize < QuotesPageTracker.MAX_PAGES;
    }

    /**
     * Merges watchlist pages from a reply along one of three paths. INIT_SETUP goes to
     * processInitSetupResponse. After migration, each reply page is matched to a stored page and
     * removed if dashed, updated, and tracked for subscription. Before migration, the whole local
     * list is kept as it is and migration is marked done. On any change the list is saved
     * (overwrite only on that upgrade path), caches are cleared, and the listener gets the changed
     * pages.
     */
    private static void processCcpWlResponse2(SubscribeAction wlAction, List<QuotePagePersistentItem> respItems, WatchlistListener listener,
                                              Runnable runnable, boolean wasInitialSetup) {
        AppLog.info("processCcpWlResponse() wasInitialSetup=" + wasInitialSetup + "; wlAction=" + wlAction + "; respItems=" + respItems);
        final UserPersistentStorage storage = UserPersistentStorage.getInstance();
        final List<QuotePagePersistentItem> localWlList = storage.getQuotePages();

        final PersistentStore store = UserPersistentStorage.getStore();
        // A missing store counts as migrated, so the merge branch runs.
        final boolean ccpCloudMigrateDone = store == null || store.isCcpCloudMigrateDone();
        AppLog.info(" ccpCloudMigrateDone=" + ccpCloudMigrateDone + "; localWlList=" + localWlList);

        boolean needSave = false;
        boolean overwrite = false;
        // pages taken over as a whole keep their change marks
        boolean skipClearChanges = false;
        List<QuotePagePersistentItem> removeList = new ArrayList<QuotePagePersistentItem>();

        final List<QuotePagePersistentItem> toOperList = new ArrayList<QuotePagePersistentItem>();

        if (wlAction == SubscribeAction.INIT_SETUP) {
            if (verboseLogging) AppLog.info("  process INIT_SETUP message");
            needSave = processInitSetupResponse(respItems, localWlList, listener);
            if (needSave) {
                // After an initial setup that changed the list, every stored page is reported as
                // changed.
                toOperList.addAll(localWlList);
                skipClearChanges = true;
            }
        } else {
            if (verboseLogging) AppLog.info("  process other message: " + wlAction.name() + ";  ccpCloudMigrateDone=" + ccpCloudMigrateDone);
            if (ccpCloudMigrateDone) {
                for (QuotePagePersistentItem page : respItems) {
                    // Unlike the scanner SAVE path, a reply page with no local match is never
                    // added here; it is only logged.
                    int index = localWlList.indexOf(page);
                    if (index < 0) {
                        AppLog.logAlert(String.format("WatchlistToCcpStorageMgr.processCcpWlResponse: failed to find watchlist with name='%s', id='%s'",
                                page.getSymbol(), page.getId()));
                        continue;
                    }
                    QuotePagePersistentItem local = localWlList.get(index);
                    if (WatchlistSubscribeRequest.isDashed(page)) {
                        removeList.add(local);
                        needSave = true;
                    } else  if (local.updateFromCcp(page, wlAction.hasJsonPayload(), null)) {
                        needSave = true;
                        toOperList.add(local);
                    }
                    // Subscription is tracked for every matched page that is not dashed, whether
                    // it changed or not.
                    trackSubscription(local, page, wlAction);
                }
            } else {
                AppLog.info(" upgrading to CCP watchlists");
                // The upgrade branch reports every local page and saves with overwrite, and the
                // migrated and upgrade flags are set before the save.
                toOperList.addAll(localWlList);
                markCcpMigrated(true);
                setSaveOnUpgrade(true);
                overwrite = true;
                needSave = true;
                skipClearChanges = true;
            }
        }

        if (needSave) {
            if (!AppLog.isNullOrEmpty(removeList)) {
                localWlList.removeAll(removeList);
                AppLog.logWithFlag("WatchlistToCcpStorageMgr.processCcpWlResponse: removed watchlist:" + removeList, true);
            }
            if (!skipClearChanges) {
                for (QuotePagePersistentItem page : localWlList) {
                    page.clearChanges();
                }
            }

            final WatchlistListener myListener = listener;
            final SubscribeAction finalWlAction = wlAction;
            final Runnable myRunnable = runnable;
            storage.saveQuotePages(localWlList, overwrite, new Runnable() {
                @Override
                public void run() {
                    // Caches are cleared before the listener or runnable is called.
                    storage.clearCaches();
                    if (myListener != null) {
                        myListener.onScannersReceived(finalWlAction, toOperList);
                    } else if (myRunnable != null) {
                        myRunnable.run();
                    }
                }
            });
        } else {
            // When nothing changed, this is reported as an error with a null message. That
            // includes a reply whose matched pages were all already up to date.
            if (listener != null) {
                listener.onScannersError(wlAction, (String) null);
            } else if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * Decides what fills the watchlist part of the stored list on a first setup, and returns
     * whether the caller should save and report it. Reply pages with ids 1..99 win and replace all
     * local watchlists. With none, a cloud migrate source plus local pages sets the local
     * watchlists aside in s3Watchlists; otherwise region defaults replace them.
     */
    private static boolean processInitSetupResponse(List<QuotePagePersistentItem> respItems, List<QuotePagePersistentItem> localWlList, WatchlistListener listener) {
        AppLog.info("INIT_SETUP - processCcpWlResponseInit");
        boolean needResetIndex = true;

        List<QuotePagePersistentItem> pageFromCcp = new ArrayList<QuotePagePersistentItem>();
        for (QuotePagePersistentItem item : respItems) {
            AppLog.info(" page=" + item);
            // collect pages with reserved IDs received from the CCP cloud
            if (isValidScannerId(item.getId())) {
                pageFromCcp.add(item);
            }
        }
        AppLog.info(" reservedIdPages=" + pageFromCcp);

        PersistentStore store = UserPersistentStorage.getStore();

        if (pageFromCcp.isEmpty()) {
            boolean watchlistsMigratedFromS3 = false;

            if (store != null) {
                String watchlistMigrateSource = store.getWatchlistMigrateSource();
                AppLog.info(" watchlistMigrateSource=" + watchlistMigrateSource);
                if (AppLog.isNotEmpty(watchlistMigrateSource)) {
                    ConfigSource configSource = ConfigSource.fromValue(watchlistMigrateSource);
                    //is new user from s3; both PAPER and LIVE are applicable
                    if (configSource == ConfigSource.LIVE_CLOUD || configSource == ConfigSource.PAPER_CLOUD) {
                        int pagesSize = localWlList.size();
                        AppLog.info(" watchlists Migrated from s3, pages size = " + pagesSize);
                        if (pagesSize > 0) {
                            watchlistsMigratedFromS3 = true;
                        } else {
                            AppLog.logAlert("  no watchlists downloaded from s3 - will use RegionDefaults");
                        }
                    }
                }
            }
            AppLog.info(" fromS3=" + watchlistsMigratedFromS3);

            if (watchlistsMigratedFromS3) {
                // s3Watchlists keeps only the watchlist pages from the local list, in stored
                // order; retainAll matches them through equals.
                s3Watchlists = new ArrayList<QuotePagePersistentItem>(localWlList);
                s3Watchlists.retainAll(getWatchlistsByType(PageType.WATCHLIST));
                // remove all watchlists from the storage until the S3 import is finished
                localWlList.removeAll(getWatchlistsByType(PageType.WATCHLIST));
                // store is non-null here, because watchlistsMigratedFromS3 can become true only
                // inside the store != null block.
                store.setS3ImportPending(true);
                // Returning false makes processCcpWlResponse2 skip the save and report an
                // INIT_SETUP error with a null message, while isS3ImportPending now returns true.
                needResetIndex = false;
            } else {
                // The listener is null here, so applyRegionDefaults2 records the region-defaults
                // flag in the store and sends no source change.
                applyRegionDefaults2(localWlList, null, true);
            }
        } else {
            // Reply pages go in front in reply order; any scanner pages stay behind them.
            localWlList.removeAll(getWatchlistsByType(PageType.WATCHLIST));
            localWlList.addAll(0, pageFromCcp);
            AppLog.info("added watchlists with reserved IDs from CCP cloud " + pageFromCcp);

            markCcpMigrated(true);
            if (store != null) {
                store.setWatchlistReservedIdsImported(true);
            }
        }

        return needResetIndex;
    }

    /**
     * Records the remote id as subscribed. This happens for GET_AND_SUBSCRIBE, or for
     * LIST_WATCHLIST when AppLog.equalsIgnoreEmpty finds the local and remote fields equal; &&
     * binds tighter than ||, so the field test applies only to LIST_WATCHLIST. Empty ids are
     * ignored, and an id already listed is not added twice.
     */
    private static void trackSubscription(SubscriptionItem localWatchlist, SubscriptionItem remoteWatchlist, SubscribeAction wlAction) {
        String conid = remoteWatchlist.getId();
        if (AppLog.isNullOrEmpty(conid) || subscribedIds.contains(conid))
            return;

        boolean needSubscribe = wlAction == SubscribeAction.GET_AND_SUBSCRIBE || wlAction == SubscribeAction.LIST_WATCHLIST &&
                AppLog.equalsIgnoreEmpty(localWatchlist.getField(), remoteWatchlist.getField());
        if (needSubscribe) {
            subscribedIds.add(conid);
        }
    }

    /**
     * Reads the pending-import flag set by processInitSetupResponse. Without a store it logs an
     * alert and returns false; the two methods below follow the same pattern for their flags.
     */
    public static boolean isS3ImportPending() {
        PersistentStore store = UserPersistentStorage.getStore();
        if (store != null) {
            boolean b =  store.isS3ImportPending();
            AppLog.info("WatchlistToCcpStorageMgr.continueWithS3ImportIfNeeded() watchlistImportFromLibrary=" + b);
            return b;
        } else {
            AppLog.logAlert("WatchlistToCcpStorageMgr.continueWithS3ImportIfNeeded() Can't get user persistence");
        }
        return false;
    }

    public static boolean isReservedIdWatchlistsImported() {
        PersistentStore store = UserPersistentStorage.getStore();
        if (store != null) {
            boolean b =  store.isWatchlistReservedIdsImported();
            AppLog.info("WatchlistToCcpStorageMgr.isReservedIdWatchlistsImported() watchlistReservedIdImported=" + b);
            return b;
        } else {
            AppLog.logAlert("WatchlistToCcpStorageMgr.isReservedIdWatchlistsImported() Can't get user persistence");
        }
        return false;
    }

    public static boolean isRegionDefaultWatchlistsImported() {
        PersistentStore store = UserPersistentStorage.getStore();
        if (store != null) {
            boolean b =  store.isWatchlistRegionDefaultsImported();
            AppLog.info("WatchlistToCcpStorageMgr.isRegionDefaultWatchlistsImported() watchlistRegionDefaultsImported=" + b);
            return b;
        } else {
            AppLog.logAlert("WatchlistToCcpStorageMgr.isRegionDefaultWatchlistsImported() Can't get user persistence");
        }
        return false;
    }

    /**
     * If confirmed == true the watchlists obtained from S3 replace the local watchlists.
     * Otherwise they are replaced by the Region Default ones.
     */
    public static boolean finishS3WatchlistsImport2(boolean confirmed, final WatchlistListener listener) {
        AppLog.info("finishS3WatchlistsImport() confirmed=" + confirmed);

        // onFinished is called first, before the list is changed or saved.
        listener.onFinished();

        final UserPersistentStorage storage = UserPersistentStorage.getInstance();
        // Works on a copy of the stored pages, which replaces the stored list only through the
        // save below.
        final List<QuotePagePersistentItem> toSave = new ArrayList<QuotePagePersistentItem>(storage.getQuotePages());
        if (confirmed) {
            toSave.removeAll(getWatchlistsByType(PageType.WATCHLIST));
            // Needs processInitSetupResponse to have filled s3Watchlists earlier in this process;
            // it is null otherwise.
            toSave.addAll(0, s3Watchlists);
            markCcpMigrated(true);
        } else {
            // A listener is passed with notify false, so applyRegionDefaults2 neither writes the
            // region-defaults flag nor sends a source change.
            applyRegionDefaults2(toSave, listener, false);
        }
        for (QuotePagePersistentItem page : toSave) {
            // Every page, scanners included, has its instruments marked dirty.
            page.getInstruments().setDirty(true);
        }
        AppLog.info(" to save: localWlList=" + toSave);
        // confirmed doubles as the overwrite flag, so only the accepted import overwrites.
        storage.saveQuotePages(toSave, confirmed, new Runnable() {
            @Override
            public void run() {
                storage.clearCaches();
                listener.onScannersReceived(SubscribeAction.INIT_SETUP, toSave);
            }
        });
        // Returns false on every path.
        return false;
    }

    // notify = true - the listener is told that the source changed to SYSTEM
    private static void applyRegionDefaults2(List<QuotePagePersistentItem> storageWatchlists, WatchlistListener listener, boolean notify) {
        // The value from the controller's closeAuth() selects which predefined watchlists
        // QuotesPageManager returns.
        String predefined = getController().closeAuth();
        AppLog.info("applyRegionDefaults() predefined=" + predefined);

        Vector<QuotePagePersistentItem> predefinedWatchlists = QuotesPageManager.getPredefinedWatchlists(predefined);
        AppLog.info(" predefinedWatchlists=" + predefinedWatchlists);


        // Removal matches the store's current watchlist pages through equals against
        // storageWatchlists.
        storageWatchlists.removeAll(getWatchlistsByType(PageType.WATCHLIST));
        storageWatchlists.addAll(0, predefinedWatchlists);

        // Ids are set after insertion on the same objects, so the list holds them. Example: three
        // predefined pages get "10", "11" and "12".
        for (int i = 0; i < predefinedWatchlists.size(); i++) {
            predefinedWatchlists.get(i).setId(String.valueOf(regionDefaultIdBase + i));
        }

        AppLog.info(String.format("WatchlistToCcpStorageMgr.applyRegionDefaults:added RegionDefaults watchlists %s", predefinedWatchlists));
        markCcpMigrated(true);

        // The flag is written only when no listener is given, as on the initial-setup path; the
        // decline path in finishS3WatchlistsImport2 passes a listener and skips it.
        if (listener == null) {
            PersistentStore store = UserPersistentStorage.getStore();
            if (store != null) {
                store.setWatchlistRegionDefaultsImported(true);
            }
        } else if (notify) {
            listener.onSourceChanged(WatchlistSource.SYSTEM);
        }
    }

    private static void markCcpMigrated(boolean b) {
        final PersistentStore store = UserPersistentStorage.getStore();
        if (store != null) {
            store.setCcpCloudMigrateDone(b);
        }
    }

    /**
     * Accepts only integers from 1 to 99. "5" and "99" give true; "0", "100", "-3", "abc", empty
     * and null give false. Integer.parseInt also accepts a leading plus, so "+7" gives true.
     */
    public static boolean isValidScannerId(String id) {
        if (AppLog.isNotEmpty(id)) {
            try {
                int nid = Integer.parseInt(id);
                return nid >= 1 && nid <= 99;
            } catch (NumberFormatException e) {
                // just ignore
            }
        }
        return false;
    }

    /**
     * Splits the decoded message into groups by the id tag when the message has one, otherwise by
     * server name, and builds one page of the given kind per group. Each page takes its id, hash,
     * title and notify flag from the group. Scanners keep their raw items JSON as the label.
     * Watchlists get one row per element of the "I" array; invalid JSON is logged and the page is
     * kept without rows.
     */
    private static List<QuotePagePersistentItem> parseWatchlistsFromMessage(PageType kind, MessageProxy msg) {
        final String decoded = msg.getDecoded();

        // items are grouped by ID when the message has it, otherwise by server name
        int idField = MessageFields.ID.getValue();
        int[] fields = msg.getFieldMap().hasField(idField) ? new int[] {idField} : new int[] {MessageFields.SERVER_NAME.getValue()};
        List<GroupedFieldMap> listFromMMK = MessageParser.parseTag(fields[0], decoded);

        List<QuotePagePersistentItem> respItems = new ArrayList<QuotePagePersistentItem>();
        MessageParser.parseGrouped(new int[]{MessageFields.SERVER_NAME.getValue()}, decoded, false);
        for (GroupedFieldMap item : listFromMMK) {
            String pageId = item.getString(idField);
            String hash = item.getString(MessageFields.HASH.getValue());
            String title = item.getString(MessageFields.SERVER_NAME.getValue());
            long flags = item.getLong(MessageFields.FLAGS.getValue());
            String itemsJson = item.getString(MessageFields.ITEMS_JSON.getValue());

            // WatchlistSubscribeRequest.hasFlag decides notify-on-entry from the group's flags
            // field.
            boolean notifyOnEntry = WatchlistSubscribeRequest.hasFlag(flags);

            QuotePage page = new QuotePage(kind, title, false, false, pageId, hash, notifyOnEntry);
            if (AppLog.isNotEmpty(itemsJson)) {
                if (kind == PageType.SCANNER) {
                    // a scanner keeps its definition as the page label
                    page.setLabel(itemsJson);
                } else {
                    try {
                        JSONObject json = new JSONObject(itemsJson);
                        JSONArray array = json.optJSONArray("I"); // 'I' means data items array
                        for (int row = 0; array != null && row < array.length(); row++) {
                            JSONObject instrument = array.getJSONObject(row);
                            page.addRow(WatchlistRow.fromJson(instrument));
                        }
                    } catch (JSONException e) {
                        AppLog.logException(e);
                    }
                }
            }

            QuotePagePersistentItem pageFromMessage = new QuotePagePersistentItem(page);
            respItems.add(pageFromMessage);
        }

        return respItems;
    }

    //------- inner classes

    public static final WatchlistListener emptyListener = new WatchlistListener() {
        // Every callback of this listener is a no-op; it is used where a request needs a listener
        // but no caller should be told.
        @Override
        public void onInitialized() {
        }

        @Override
        public void onSourceChanged(WatchlistSource source) {
        }

        @Override
        public void onScannersReceived(RequestAction action, List<QuotePagePersistentItem> scanners) {
        }

        @Override
        public void onScannersReceived(SubscribeAction action, List<QuotePagePersistentItem> watchlist) {
        }

        @Override
        public void onScannersError(SubscribeAction action, String errorMessage) {
        }

        @Override
        public void onScannersError(RequestAction action, String errorMessage) {
        }

        @Override
        public void onFinished() {
        }

    };

    /**
     * No-op callback used for saves and for sequential saving when nothing needs to follow.
     */
    private static final Runnable emptyRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * SYSTEM is sent to the listener when region defaults replace the watchlists with notify set.
     */
    public static enum WatchlistSource {
        USER,
        SYSTEM
    }

    /**
     * Two overload pairs: the RequestAction versions carry scanner results and the SubscribeAction
     * versions carry watchlist results, under the same method names.
     */
    public interface WatchlistListener {

        void onInitialized();

        void onSourceChanged(WatchlistSource source);

        public void onScannersReceived(RequestAction action, List<QuotePagePersistentItem> scanners);

        public void onScannersError(RequestAction action, String errorMessage);

        void onScannersReceived(SubscribeAction action, List<QuotePagePersistentItem> watchlist);

        void onScannersError(SubscribeAction action, String errorMessage);

        void onFinished();
    }

    /**
     * Turns on the detailed log lines in the sync and merge paths.
     */
    private static boolean verboseLogging = true;

    /**
     * Clears only the session state: the initial-setup mark, the sync guard and subscribedIds.
     * saveOnUpgrade, s3Watchlists and the stored flags are kept.
     */
    public static void reset() {
        initialSetup.set(false);
        ccpWatchlistStorageSynced.set(false);
        subscribedIds.clear();
    }

    /**
     * Clears the three import flags in the store; the migrate-done flags are not touched.
     */
    public static void clearMigrationFlags() {
        PersistentStore ps = UserPersistentStorage.getStore();
        if (ps != null) {
            ps.setWatchlistRegionDefaultsImported(false);
            ps.setWatchlistReservedIdsImported(false);
            ps.setS3ImportPending(false);
        }
    }

    /**
     * Requests snapshots of the given watchlists one by one: the next request is sent
     * only after the previous one was answered or failed. The callback runs when all are done.
     */
    public static void saveWatchlistsSequentially(List<? extends SubscriptionItem> pushIds, Runnable callback) {
        // Same gate as isCcpWatchlistsAllowed, written inline. When it fails, or the list is
        // empty, callback runs at once in the caller's thread.
        if (!getController().stopAuth().isPnlIncludeOpenPosition() || AppLog.isNullOrEmpty(pushIds)) {
            callback.run();
            return;
        }
        // construct object that actually performs all actions
        new SequentialWatchlistSaver(pushIds, callback);
    }

    /**
     * Acts as its own listener. Each step is queued on WorkerThread, takes the next pending item
     * and asks for its snapshot, and the snapshot's reply or error queues the next step.
     * onComplete runs on the worker thread once the pending list is empty.
     */
    private static class SequentialWatchlistSaver implements WatchlistListener {

        private SubscriptionItem currentWatchlist;
        private final List<SubscriptionItem> pendingWatchlists = new ArrayList<SubscriptionItem>();
        private final Runnable onComplete;

        SequentialWatchlistSaver(List<? extends SubscriptionItem> watchlists, Runnable onComplete) {
            pendingWatchlists.addAll(watchlists);
            this.onComplete = onComplete;
            scheduleNext();
        }

        /**
         * Each step is queued on WorkerThread rather than run inside the reply callback that
         * triggered it.
         */
        private void scheduleNext() {
            WorkerThread.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    sendNextWatchlist();
                }
            });
        }

        private void sendNextWatchlist() {
            if (AppLog.isNullOrEmpty(pendingWatchlists)) {
                onComplete.run();
                return;
            }

            SubscriptionItem next = pendingWatchlists.remove(0);
            String id = next.getId();
            // Skipped items recurse directly without queueing, one stack frame per skipped item.
            if (AppLog.isNullOrEmpty(id) || subscribedIds.contains(id)) {
                sendNextWatchlist(); // empty id or already subscribed - skip it
                return;
            }

            currentWatchlist = next;
            getWatchlistSnapshot(currentWatchlist, this);
        }

        @Override
        public void onScannersReceived(SubscribeAction action, List<QuotePagePersistentItem> watchlist) {
            scheduleNext();
        }

        @Override
        public void onScannersError(SubscribeAction action, String errorMessage) {
            // An error also moves the sequence on, so one failed snapshot does not stop the rest.
            retryNext();
        }

        private void retryNext() {
            scheduleNext();
        }

        /**
         * Only the SubscribeAction callbacks move the sequence forward; the callbacks below do
         * nothing.
         */
        @Override
        public void onInitialized() {
        }

        @Override
        public void onSourceChanged(WatchlistSource source) {
        }

        @Override
        public void onScannersError(RequestAction action, String errorMessage) {
        }

        @Override
        public void onScannersReceived(RequestAction action, List<QuotePagePersistentItem> scanners) {
        }

        @Override
        public void onFinished() {
        }
    }

    /**
     * Filters QuotesPageManager's pages, not the store's. A page with an id matches only by id,
     * and a page without an id matches by symbol. Example: "12" matches a page with id "12" and a
     * page without an id titled "12", but not a page with id "5" titled "12".
     */
    public static List<QuotePagePersistentItem> getWatchlistsByIdOrName(final String idOrName) {
        return UiUtils.filterList(QuotesPageManager.getInstance().getQuotePages(), new RowMatcher<QuotePagePersistentItem>() {
            @Override
            public boolean matches(QuotePagePersistentItem qItem) {
                String pageId = qItem.getId();
                if (AppLog.isNotEmpty(pageId)) {
                    return BaseUtils.areEqual(pageId, idOrName);
                }
                return BaseUtils.areEqual(qItem.getSymbol(), idOrName);
            }
        });
    }

}
