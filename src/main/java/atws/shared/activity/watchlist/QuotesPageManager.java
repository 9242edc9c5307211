/*
 * Converts watchlist pages between XML, a semicolon and comma string form and the persistent
 * store, and plans how incoming pages combine with the local ones. Parsing goes through
 * parseWatchlists, which drives WatchlistSaxHandler, or through parseWatchlistString.
 * syncWatchlists builds ImportItem rows for an import dialog, the SyncCheckList helpers read back
 * the user's choices, and mergeWatchlists produces the page list to save. exportIfAllowed checks
 * store, cloud, network and login state before exportSilently writes the pages to cloud storage
 * and reports through ResultTimeout. migrateWatchlists sets up or migrates the persisted
 * configuration.
 */
package atws.shared.activity.watchlist;

import data.quote.Quote;
import app.user.UserSession;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import atws.shared.localization.AppResources;
import atws.shared.activity.quotes.PageType;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.connection.Providers;
import atws.shared.dialogs.FeatureIntroDialog;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.FeatureIntro;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.persistent.UserPersistentStorage;

import app.auth.UserCredentials;

import app.cloud.s3.CloudStorage;

import com.connection.connect.Connection;

import app.control.ConnectionMode;
import app.control.Control;

import app.core.AppLog;
import app.core.ChangeTrackingList;
import app.core.ExpiryData;
import app.core.NetworkIdentity;
import app.core.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import app.prompt.ContractSpec;

/**
 * Every member is static and the class keeps no fields; shared state lives in PersistentStore,
 * PersistentSettings and the Control singleton.
 */
public final class QuotesPageManager {
    /**
     * Parse QuotePagePersistentItem objects from XML.
     *
     * @param contentBytes XML content as a byte array.
     */
    public static Vector<QuotePagePersistentItem> parseWatchlists(final byte[] contentBytes) throws IOException, ParserConfigurationException, SAXException {
        final ByteArrayInputStream bais = new ByteArrayInputStream(contentBytes);
        final SAXParserFactory spf = SAXParserFactory.newInstance();
        // the handler matches elements by their local name
        spf.setNamespaceAware(true);
        final SAXParser sp = spf.newSAXParser();
        final XMLReader xr = sp.getXMLReader();
        // external entities are never loaded
        xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        final WatchlistSaxHandler handler = new WatchlistSaxHandler();
        xr.setContentHandler(handler);
        final InputSource source = new InputSource(bais);
        // Malformed input surfaces as SAXException or IOException to the caller; only WList
        // elements that were opened with a name and then closed reach the returned list.
        xr.parse(source);
        return handler.getWatchlists();
    }

    /**
     * Split new watchlists into two parts: which match existing localWatchlists (matched by name)
     * and which don't and will be added as new ones.
     *
     * @param mode         import mode.
     * @param oldWatchlist list of old watchlist.
     * @param newWatchlist list of new watchlist.
     * @param toBeUpdated  list of watchlist to be updated.
     * @param toBeAdded    list of new watchlists.
     */
    public static void syncWatchlists(final int mode, final List<QuotePagePersistentItem> oldWatchlist, final List<QuotePagePersistentItem> newWatchlist, final List<ImportItem> toBeUpdated, final List<ImportItem> toBeAdded) {
        AppLog.info(" syncWatchlists() oldItems=" + oldWatchlist + "; newItems=" + newWatchlist);
        // Pages are keyed by name (getSymbol); if two old pages share a name, the later one wins,
        // and the match below is exact and case-sensitive.
        final Map<String, QuotePagePersistentItem> oldWatchlistsMap = new LinkedHashMap<String, QuotePagePersistentItem>();
        for (final QuotePagePersistentItem oldWlist : oldWatchlist) {
            AppLog.info("  next localWatchlist=" + oldWlist);
            oldWatchlistsMap.put(oldWlist.getSymbol(), oldWlist);
        }

        AppLog.info(" local watchlist names: " + oldWatchlistsMap.keySet());
        for (final QuotePagePersistentItem newQPPI : newWatchlist) {
            AppLog.info("  next new watchlist: " + newQPPI);
            final QuotePagePersistentItem oldWatchlistItem = oldWatchlistsMap.get(newQPPI.getSymbol());
            AppLog.info("   corresponding local: " + oldWatchlistItem);
            if (oldWatchlistItem != null) {
                // A name found locally becomes an update row whose locking and range depend on the
                // import mode; an unknown name becomes an add row.
                toBeUpdated.add(buildImportItem(mode, oldWatchlistItem, newQPPI, maxRows()));
            } else {
                toBeAdded.add( importItemFor(newQPPI));
            }
        }
    }

    private static ImportItem importItemFor(final QuotePagePersistentItem newQPPI) {
        // A new page starts unchecked and unlocked; only its range is then adjusted against the
        // row limit.
        final ImportItem item =  new ImportItem(newQPPI, false, false );
        return clampRange( item , 0, item.getWatchlist().getInstruments().size(), maxRows() );
    }

    private static ImportItem clampRange(final ImportItem item, final int start, final int count, final int max) {
        // The range is set only when start plus count exceeds max; with start 0, count 120 and max
        // 100 this sets start 100 and end 120, otherwise the item keeps its default range.
        if (start + count > max) {
            item.setStart(max - start);
            item.setEnd(count);
        }
        return item;
    }

    private static ImportItem buildImportItem(final int mode, final QuotePagePersistentItem oldWatchlistItem, final QuotePagePersistentItem newQPPI, final int maxItems) {
        // In overwrite mode a change in row count, with the new count first capped at maxItems,
        // makes the page be treated like a new one; for example old 10 rows against new 150 with
        // max 100 compares 10 with 100 and takes this path.
        if ((mode == AppResources.StringIds.OVERWRITE) && (oldWatchlistItem.getInstruments().size() != Math.min(newQPPI.getInstruments().size(), maxItems))) {
            // regenerate whole list if number of items changed
            return importItemFor(newQPPI);
        }
        if (mode == AppResources.StringIds.APPEND) {
            final int newItemCount = countMissingItems(oldWatchlistItem.getInstruments(), newQPPI.getInstruments());
            // The row is locked when nothing would be added or the local page is already at or
            // above the row limit.
            final boolean isLocked = newItemCount == 0 || oldWatchlistItem.getInstruments().size() >= maxItems;
            final ImportItem item = new ImportItem(newQPPI, false, isLocked);
            final int currentSize = oldWatchlistItem.getInstruments().size();
            final int targetSize = newQPPI.getInstruments().size();
            // With a full local page the range covers the trailing newItemCount indexes of the new
            // list; for 30 incoming rows with 5 unknown ones this gives start 25 and end 30.
            if (currentSize == maxItems) {
                item.setStart(targetSize - newItemCount);
                item.setEnd(targetSize);
            } else if (newItemCount > 0) { // truncation may occur
                // Only appends that would overflow get a range; for 95 local rows, 10 new ones and
                // max 100 this sets start 5 and end at the new list's size.
                if (newItemCount + currentSize > maxItems) {
                    item.setStart(maxItems - currentSize);
                    item.setEnd(targetSize);
                }
            }
            return item;
        } else if (mode == AppResources.StringIds.OVERWRITE) { // overwrite
            // Locked when the first maxItems keys of both pages match in the same order, since
            // overwriting would change nothing.
            final boolean isLocked = sameInstruments(oldWatchlistItem, newQPPI, maxItems);
            final ImportItem newItem = new ImportItem(newQPPI, false, isLocked);
            return clampRange(newItem, 0, newQPPI.getInstruments().size(), maxItems );
        }
        // Any mode other than APPEND or OVERWRITE is rejected.
        throw new IllegalArgumentException("Unsupported mode " + mode);
    }

    private static int maxPages() {
        return QuotesPageTracker.MAX_PAGES;
    }

    private static int maxRows() {
        return QuotePage.maxRows;
    }

    /**
     * Counts how many configs are present in the new list but not in old list
     */
    private static int countMissingItems(final List<Quote> oldItems, final List<Quote> newItems) {
        // Compares each new key against all old keys, so the cost grows with the product of both
        // sizes; a key repeated in the new list counts once per occurrence.
        int missing = 0;
        for (Quote newItem : newItems) {
            final boolean exists = oldItems.stream().anyMatch(oldItem -> AppLog.areEqual(oldItem.getKey(), newItem.getKey()));
            if (!exists) {
                missing++;
            }
        }
        return missing;
    }

    public static String resourceNameFor(final int deviceType) {
        // Each supported device type maps to its own cloud resource name; any other id throws
        // IllegalArgumentException.
        if (deviceType == AppResources.StringIds.DESKTOP) {
            return "tws.wlist";
        }
        if (deviceType == AppResources.StringIds.SMARTPHONE) {
            return "phone.wlist";
        }
        if (deviceType == AppResources.StringIds.TABLET) {
            return "tablet.wlist";
        }
        throw new IllegalArgumentException("Unsupported device type resource id " + deviceType);
    }

    private static void exportSilently(final ResultTimeout timeout) {
        final PersistentStore store = UserPersistentStorage.getStore();
        // Without a user store there is nothing to export, so failure is reported before any cloud
        // call.
        if (store == null) {
            timeout.handleFailure();
            return;
        }
        final ConnectionMode mode = control().getOrderManager();
        final UserSession session = Providers.getAppFacade().getDatabase();
        final UserCredentials credentials = session != null ? session.getAccount() : null;
        // hidden pages are left out unless unrestricted with token data (or no credentials)
        final boolean library = !(mode.isUnrestricted() && ((credentials == null) || credentials.hasTokenData() ));
        // Filtering works on a Vector copy, so removing entries leaves the store's own page list
        // unchanged.
        final Vector<QuotePagePersistentItem> data = new Vector<QuotePagePersistentItem>(store.getQuotePages());
        final List<String> addedKeys = new ArrayList<String>();
        for(final Iterator<QuotePagePersistentItem> it = data.iterator();it.hasNext();) {
            final QuotePagePersistentItem v = it.next();
            if (library && v.isHidden() ) {
                it.remove();
            } else if (!addedKeys.contains(v.getSymbol().toUpperCase())) {
                addedKeys.add( v.getSymbol().toUpperCase());
            } else {
                it.remove();
                AppLog.debug(String.format("WatchlistSyncHelper.handleSilentExport: excluded %s from export since duplicated name found", v));
            }
        }
        byte[] bytes = null;
        // A serialization failure is logged and reported as failure, and nothing is written.
        try {
            bytes = WatchlistXml.toXml(data);
        } catch (Exception e) {
            AppLog.logError("Error generating config file content", e);
            timeout.handleFailure();
            return;
        }

        // onError logs and reports failure; abort clears the quotes-dirty flag, turns cloud saving
        // on and reports success, null-checking the timeout in both.
        final CloudStorage.DeleteTask action = new CloudStorage.DeleteTask() {
            @Override
            protected void onProgress(final int progress) {
            }

            @Override
            public void onError(final String msg) {
                AppLog.logAlert("Silent watchlist export failed: " + msg);
                if (timeout != null) {
                    timeout.handleFailure();
                }
            }

            @Override
            protected void abort() {
                store.clearQuotesDirty();
                AppLog.logWithFlag("Silent watchlist export completed", true);
                // This local store shadows the captured one, so the save flag is set on whatever
                // store exists when the callback runs.
                final PersistentStore store = UserPersistentStorage.getStore();
                if (store != null) {
                    store.setSaveWatchlistToCloud(true);
                }
                if (timeout != null) {
                    timeout.handleSuccess();
                }
            }
        };
        final CloudStorage cltMgr = control().getCloudStorage();
        if (cltMgr != null) {
            try {
                // deviceType() returns SMARTPHONE, so the bytes go to "phone.wlist"; a thrown
                // error is logged and passed to the task's fail handler.
                cltMgr.writeBytes(resourceNameFor(deviceType()), bytes, action);
            } catch (final Exception err) {
                AppLog.logError("Can't sync to S3 Cloud", err);
                action.fail("Can't sync to S3 Cloud due:" + err.getMessage());
            }
        } else {
            action.fail("CloudStorageManager is null.");
        }
    }

    public static void deleteCloudConfig(PersistentStore store) {
        AppLog.logWithFlag("Deleting Phone configuration from the cloud", true);
        // The device's resource is removed, and DeleteConfigTask updates the store's flags when
        // its begin callback runs.
        control().getCloudStorage().delete(resourceNameFor(deviceType()), new DeleteConfigTask(store));
    }

    /**
     * Holds the store whose flags change when the delete callback arrives; progress and error
     * callbacks do nothing.
     */
    private static class DeleteConfigTask extends CloudStorage.UploadTask {
        private final PersistentStore store;

        private DeleteConfigTask(PersistentStore store) {
            this.store = store;
        }

        @Override
        protected void begin() {
            AppLog.logWithFlag("Phone configuration deleted from the cloud", true);
            // Cloud saving is switched off, and the pending-delete flag is cleared only when there
            // are no unsaved quote changes, so it stays set while local edits wait.
            store.setSaveWatchlistToCloud(false);
            if (!store.isQuotesDirty(false)) {
                store.setDeleteCloudFile(false);
            }
        }

        @Override
        protected void onProgress(int progress) {

        }

        @Override
        public void onError(final String msg) {

        }
    }

    public static void exportIfAllowed(final boolean general, final ResultTimeout resultTimeout) {
        final PersistentStore store = UserPersistentStorage.getStore();
        final Connection dispatcher = control().getDispatcher();
        // Every condition must hold: cloud storage present, user store present, quotes dirty for
        // the given scope, cloud saving enabled, network up, user logged in and dispatcher
        // connected.
        final boolean okToExport = control().getCloudStorage() != null &&
                store != null &&
                store.isQuotesDirty(general) &&
                store.isSaveWatchlistToCloud() &&
                NetworkIdentity.getInstance().isConnected() &&
                Providers.getAppFacade().isLoggedIn() &&
                dispatcher != null && dispatcher.isConnected();
        if (okToExport) {
            AppLog.logWithFlag("Starting user quote storage silent export", true);
            exportSilently(resultTimeout);
        } else if (resultTimeout != null) {
            resultTimeout.handleFailure();
        }
    }

    private static boolean enabled() {
        return true;
    }

    /**
     * @param current       current watchlist configuration
     * @param synchronizing synchronized configuration
     * @param imported      imported configuration
     * @param mode          imported watchlist merging mode
     * @param warningList   collects warnings about skipped pages and truncated contracts
     * @return new file configuration
     */
    public static Vector<QuotePagePersistentItem> mergeWatchlists(final List<QuotePagePersistentItem> current, final Vector<QuotePagePersistentItem> synchronizing, final Vector<QuotePagePersistentItem> imported, final int mode, final List<String> warningList) {
        // The map starts with the current pages in their order, keyed by name; later puts for the
        // same name keep that position.
        final Map<String, QuotePagePersistentItem> names = new LinkedHashMap<String, QuotePagePersistentItem>(current.size() + synchronizing.size() + imported.size());
        for (QuotePagePersistentItem item : current) {
            names.put(item.getSymbol(), item);
        }

        // Synchronized pages only replace pages whose name already exists; unknown names are
        // logged and dropped.
        for (final QuotePagePersistentItem page : synchronizing) {
            final String key = page.getSymbol();
            if (names.containsKey(key)) {
                if (mode == AppResources.StringIds.APPEND) {
                    names.put(key, mergeAppend(names.get(key), page, warningList));
                } else if (mode == AppResources.StringIds.OVERWRITE) {
                    names.put(key, mergeOverwrite(names.get(key), page, warningList));
                } else {
                    throw new IllegalArgumentException("Unsupported mode " + mode);
                }
            } else {
                AppLog.debug("Synchronized page " + key + " is not present in map");
            }
        }
        // Hidden pages leave the result but stay in names, so an imported page that shares a
        // hidden page's name is still skipped below.
        final Vector<QuotePagePersistentItem> result = new Vector<QuotePagePersistentItem>(names.values());
        // drop hidden ones from the file
        for (final Iterator<QuotePagePersistentItem> it = result.iterator(); it.hasNext(); ) {
            final QuotePagePersistentItem item = it.next();
            if (item.isHidden()) {
                it.remove();
            }
        }
        for (final QuotePagePersistentItem page : imported) {
            if (names.containsKey(page.getSymbol())) {
                AppLog.debug("Imported key " + page.getSymbol() + " already present in map");
                continue;
            }
            // The page limit counts the visible pages already in the result; once it is reached,
            // each further imported page only produces a skipped-page warning.
            if (result.size() < maxPages()) {
                result.add(truncateToMax(page, warningList));
            } else {
                warningList.add(AppResources.getFormattedString(AppResources.StringIds.SKIPPED_PAGES_INFO, new Object[]{page.getSymbol()}));
            }
        }
        return result;
    }

    private static QuotePagePersistentItem truncateToMax(final QuotePagePersistentItem item, final List<String> warningList) {
        // Pages within the row limit are returned as they are, not copied.
        if (item.getInstruments().size() <= maxRows()) {
            return item;
        }
        // Only the first maxRows rows are kept, and the warning gets maxRows and the original row
        // count; the new page carries just the name and these rows.
        warningList.add(truncatedMessage(item, maxRows(), item.getInstruments().size()));
        final ChangeTrackingList<Quote> toBeSet = new ChangeTrackingList<Quote>();
        for (int i = 0; i < maxRows(); i++) {
            toBeSet.add( item.getInstruments().get(i) );
        }
        return createWatchlist(item.getSymbol(), toBeSet);
    }

    private static QuotePagePersistentItem mergeAppend(final QuotePagePersistentItem original, final QuotePagePersistentItem page, final List<String> warningList) {
        // Original rows keep their order and objects; keys not yet present are appended until the
        // map holds maxRows entries.
        final Map<String, Quote> keys = new LinkedHashMap<String, Quote>();
        for (final Quote instr : original.getInstruments()) {
            keys.put(instr.getKey(), instr);
        }
        int skipped = 0;
        int appended = 0;
        for (final Quote instr : page.getInstruments()) {
            if (!keys.containsKey(instr.getKey())) {
                if (keys.size() < maxRows()) {
                    keys.put(instr.getKey(), instr);
                    appended += 1;
                } else {
                    skipped += 1;
                }
            }
        }
        // For example with max 100, 98 original rows and 5 new keys, 2 are appended and 3 skipped,
        // so the warning reports 2 against the page's full size.
        if (skipped > 0) {
            warningList.add(truncatedMessage(page, appended, page.getInstruments().size()));
        }
        return copyWithItems(original, new ChangeTrackingList<Quote>(keys.values()));
    }

    private static QuotePagePersistentItem mergeOverwrite(final QuotePagePersistentItem original, final QuotePagePersistentItem page, final List<String> warningList) {
        final Map<String, Quote> keys = new LinkedHashMap<String, Quote>();
        int skipped = 0;
        // Only the first maxRows put attempts are taken from the incoming page, in its order; a
        // repeated key keeps its first position but takes the later row object.
        for (final Quote instr : page.getInstruments()) {
            if (keys.size() < maxRows()) {
                if (keys.containsKey(instr.getKey())) {
                    AppLog.debug("New page " + page.getSymbol() + " contains multiple entries with same conidex " + instr.getKey());
                }
                keys.put(instr.getKey(), instr);
            } else {
                skipped += 1;
            }
        }
        // at this point all items that overflow MAX item per page threshold will be skipped
        for (final Quote instr : original.getInstruments()) {
            if (keys.containsKey(instr.getKey())) {
                // keep the original row for keys present in both pages
                keys.put(instr.getKey(), instr);
            }
        }
        if (skipped > 0) {
            // The saved count is the incoming size minus the rows that did not fit.
            warningList.add(truncatedMessage(page, page.getInstruments().size() - skipped, page.getInstruments().size()));
        }
        return copyWithItems(original, new ChangeTrackingList<Quote>(keys.values()));
    }

    private static QuotePagePersistentItem copyWithItems(final QuotePagePersistentItem original, final ChangeTrackingList<Quote> items) {
        // The new page gets the merged rows first, then copyFrom applies the original page's
        // properties to it.
        final QuotePagePersistentItem result = createWatchlist(original.getSymbol(), items);
        result.copyFrom(original);
        return result;
    }

    private static QuotePagePersistentItem createWatchlist(final String name, final ChangeTrackingList<Quote> items) {
        // The QuotePage is created with both boolean flags false and the rows are set on the
        // wrapping item.
        final QuotePagePersistentItem qppi = new QuotePagePersistentItem(new QuotePage(name, false, false));
        qppi.setInstruments(items);
        return qppi;
    }

    private static String truncatedMessage(final QuotePagePersistentItem item, final int saved, final int skipped) {
        // The formatted text receives the page name, the kept count and the second count, in that
        // order.
        return AppResources.getFormattedString(AppResources.StringIds.TRUNCATED_CONTRACTS_INFO, item.getSymbol(), Integer.toString(saved), Integer.toString(skipped));
    }

    private static Control control() {
        return Control.getInstance();
    }


    public static List<String> collectSelectedNames(final SyncCheckList updateList, final SyncCheckList addList) {
        final ArrayList<String> names = new ArrayList<String>();
        addSelectedNames(updateList, names);
        addSelectedNames(addList, names);
        return names;
    }

    private static void addSelectedNames(final SyncCheckList importDialogList, final List<String> collector) {
        // A null list adds nothing, so either dialog list may be absent.
        if (importDialogList == null) {
            return;
        }
        for (final ImportItem item : importDialogList.getItems()) {
            if (item.isChecked()) {
                collector.add(item.getWatchlist().getSymbol());
            }
        }
    }

    public static boolean[] selectedFlags(final List<String> savedChecked,
                                           final List<ImportItem> items) {
        // With a null saved list every flag stays false, locked items included; otherwise locked
        // items and items whose name was saved are preselected.
        final boolean[] selected = new boolean[items.size()];
        if (savedChecked != null) {
            for (int i = 0; i < items.size(); i++) {
                final ImportItem item = items.get(i);
                if (item.isLocked() || savedChecked.contains(item.getWatchlist().getSymbol())) {
                    selected[i] = true;
                }
            }
        }
        return selected;
    }

    public static Vector<QuotePagePersistentItem> collectItems(final SyncCheckList updateList, final SyncCheckList addList) {
        final Vector<QuotePagePersistentItem> out = new Vector<QuotePagePersistentItem>();
        addItems(updateList, out, false);
        addItems(addList, out, false);
        return out;
    }

    public static void addItems(final SyncCheckList importDialogList, final Vector<QuotePagePersistentItem> out, final boolean onlyChecked) {
        if (importDialogList == null) {
            return;
        }
        for (final ImportItem item : importDialogList.getItems()) {
            // With onlyChecked, locked and unchecked items are skipped; collectItems passes false,
            // so it returns every item of both lists.
            if (onlyChecked && (item.isLocked() || !item.isChecked()) ) {
                continue;
            }
            out.add(item.getWatchlist());
        }
    }

    // The callers name several of the methods above in other ways; these forward to them.

    public static PersistentSettings getInstance() {
        return currentSettings();
    }

    public static PersistentSettings getPersistentSettings() {
        return currentSettings();
    }

    public static PersistentSettings getSettings() {
        return currentSettings();
    }

    public static Vector<QuotePagePersistentItem> fromBytes(final byte[] contentBytes) throws IOException, ParserConfigurationException, SAXException {
        return parseWatchlists(contentBytes);
    }

    public static Vector<QuotePagePersistentItem> parseWatchlistXml(final byte[] contentBytes) throws IOException, ParserConfigurationException, SAXException {
        return parseWatchlists(contentBytes);
    }

    public static Vector<QuotePagePersistentItem> parseWatchlist(final String watchlistString) {
        return parseWatchlistString(watchlistString);
    }

    public static Vector<QuotePagePersistentItem> extractAdapterWatchlists(final SyncCheckList updateList, final SyncCheckList addList) {
        return collectItems(updateList, addList);
    }

    public static void collectChecked(final SyncCheckList importDialogList, final Vector<QuotePagePersistentItem> out, final boolean onlyChecked) {
        addItems(importDialogList, out, onlyChecked);
    }

    public static List<String> extractPageNames(final SyncCheckList updateList, final SyncCheckList addList) {
        return collectSelectedNames(updateList, addList);
    }

    public static Vector<QuotePagePersistentItem> merge(final List<QuotePagePersistentItem> current, final Vector<QuotePagePersistentItem> synchronizing, final Vector<QuotePagePersistentItem> imported, final int mode, final List<String> warningList) {
        return mergeWatchlists(current, synchronizing, imported, mode, warningList);
    }

    public static void classify(final int mode, final List<QuotePagePersistentItem> oldWatchlist, final List<QuotePagePersistentItem> newWatchlist, final List<ImportItem> toBeUpdated, final List<ImportItem> toBeAdded) {
        syncWatchlists(mode, oldWatchlist, newWatchlist, toBeUpdated, toBeAdded);
    }

    public static boolean[] initialSelection(final List<String> savedChecked, final List<ImportItem> items) {
        return selectedFlags(savedChecked, items);
    }

    public static int currentDeviceId() {
        return deviceType();
    }

    public static String configurationFor(final int deviceType) {
        return resourceNameFor(deviceType);
    }

    public static Dialog createSyncDialog(final Activity activity, final int dialogId) {
        return createFeatureDialog(activity, dialogId);
    }

    public static void waitForResult(final boolean general, final ResultTimeout resultTimeout) {
        exportIfAllowed(general, resultTimeout);
    }

    public static int deviceType() {
        // Always SMARTPHONE, so resourceNameFor resolves to "phone.wlist" throughout this class.
        return AppResources.StringIds.SMARTPHONE;
    }

    public static void reset() {
        migrateWatchlists();
    }

    public static Vector<QuotePagePersistentItem> getPredefinedWatchlists(final String predefined) {
        return parseWatchlistString(predefined);
    }

    /**
     * Drops the local copies of the cloud watchlists (watchlist pages with an id); scanners and
     * legacy watchlists without an id stay.
     */
    public static void clearLocalWatchlists(final PersistentStore store) {
        final List<QuotePagePersistentItem> kept = new ArrayList<QuotePagePersistentItem>();
        for (final QuotePagePersistentItem page : store.getQuotePages()) {
            // Keeps every non-watchlist page and every watchlist whose conid is empty, then saves
            // that list without a completion callback.
            if (page.getKind() != PageType.WATCHLIST || AppLog.isEmpty(page.getConid())) {
                kept.add(page);
            }
        }
        store.saveQuotePages(kept, null);
    }

    public static PersistentSettings currentSettings() {
        final PersistentSettings current = UserPersistentStorage.getStore();
        // Uses the per-user store when one exists and falls back to the shared persistence
        // otherwise.
        return current == null ? Providers.getPersistence() : current;
    }

    private static boolean sameInstruments(final QuotePagePersistentItem a, final QuotePagePersistentItem b, final Integer limit) {
        // Two nulls count as equal and a single null as different.
        if (a == null && b == null) {
            return true;
        }
        if ((a != null && b == null) || (a == null && b != null)) {
            return false;
        }
        final List<Quote> ai = a.getInstruments();
        final List<Quote> bi = b.getInstruments();
        int sizeA = ai.size();
        int sizeB = bi.size();
        // With a limit only the first limit rows of each page take part; limit 100 with sizes 120
        // and 100 compares 100 keys position by position, while a null limit compares the full
        // lists.
        if (limit != null) {
            sizeA = Math.min(limit, sizeA);
            sizeB = Math.min(limit, sizeB);
        }
        if (sizeA != sizeB) {
            return false;
        }
        for (int i = 0; i < sizeA; i++) {
            final Quote aRow = ai.get(i);
            final Quote bRow = bi.get(i);
            if (!AppLog.areEqual(aRow.getKey(), bRow.getKey())) {
                return false;
            }
        }
        return true;
    }

    public static Dialog createFeatureDialog(final Activity activity, final int dialogId) {
        // dialogId 52 selects the reminder texts and button label; any other id gets the general
        // import texts.
        final boolean isSyncRemindDialog = 52 == dialogId;
        final int bodyId = isSyncRemindDialog ? AppResources.StringIds.WATCHLIST_IMPORT_AND_SYNC_NEW_FEATURE_BODY : AppResources.StringIds.WATCHLIST_IMPORT_AND_SYNC_BODY;
        final int btnLabel = isSyncRemindDialog ? AppResources.StringIds.TRY_IT : AppResources.StringIds.YES;
        final FeatureIntroDialog dialog = new FeatureIntroDialog(activity, dialogId, false, false, AppResources.getString(AppResources.StringIds.WATCHLIST_IMPORT));
        dialog.setMessage(AppResources.getString(bodyId));
        dialog.setPositiveButton(AppResources.getString(btnLabel), new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                // The positive button opens the activity class supplied by the navigation
                // provider.
                activity.startActivity(new Intent(activity, Providers.getNavigation().getTargetClass()));
            }
        });
        dialog.setNegativeButton(AppResources.getString(AppResources.StringIds.NO_THANKS), new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                // Declining the reminder variant marks the reminder shown, while "remind me" on
                // the general variant schedules it.
                if (isSyncRemindDialog) {
                    FeatureIntro.SYNC_WATCHLIST_REMIND.markShown();
                }
            }
        });
        dialog.setNeutralButton(AppResources.getString(AppResources.StringIds.REMIND_ME), new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                if (!isSyncRemindDialog) {
                    FeatureIntro.SYNC_WATCHLIST_REMIND.markToBeShown();
                }
            }
        });
        dialog.showAndStyle();
        return dialog;
    }

    /**
     * Initializes the watchlist configuration when it is not persisted yet,
     * otherwise on first run removes a not exported configuration from the cloud.
     */
    public static void migrateWatchlists() {
        final PersistentSettings current = currentSettings();
        if (current.isFirstRun() && !enabled() && !current.isInitialized()) {
            UserPersistentStorage.resetInstance();
        }
        final PersistentSettings current2 = currentSettings();
        // The configuration is built only while it is not yet initialized and the stopAuth flag is
        // off.
        if (!control().stopAuth().isPnlIncludeOpenPosition() && !current2.isInitialized()) {
            final List<QuotePagePersistentItem> localConfig = Providers.getPersistence().getQuotePages();
            List<QuotePagePersistentItem> synchronizingConfig = null;
            if (current2.isFirstRun()) {
                // On first run the shared pages are serialized and parsed again, so the saved list
                // is built from the parsed items rather than the localConfig objects.
                synchronizingConfig = QuotePagePersistentItem.parseItems(QuotePagePersistentItem.serializeItems(localConfig));
            }
            // Pages parsed from the closeAuth string all come back hidden.
            final Vector<QuotePagePersistentItem> importedList = parseWatchlistString(control().closeAuth());

            final Runnable callback = new Runnable() {
                @Override
                public void run() {
                    current2.clearCaches();
                }
            };
            // When synchronizingConfig is null, mergeByName returns the imported pages, so outside
            // the first run only those are saved; the callback then clears the settings caches.
            current2.saveQuotePages(mergeByName(synchronizingConfig, importedList), callback);
            if (current2.isFirstRun()) {
                final ApplicationSettings app = ApplicationSettings.instance;
                app.enableUserSpecificWatchlists();
                AppLog.logWithFlag("User watchlists config migrated to specific file", true);
            } else {
                AppLog.logWithFlag("Watchlists SHARED config initialized", true);
            }
        } else if (current2.isFirstRun()) {
            final PersistentStore store = UserPersistentStorage.getStore();
            if (control().getCloudStorage() != null && store != null &&
                    store.isDeleteCloudFile() && !store.isSaveWatchlistToCloud()) {
                deleteCloudConfig(store);
            }
        }
    }

    private static List<QuotePagePersistentItem> mergeByName(List<QuotePagePersistentItem> synchronizingConfig, Vector<QuotePagePersistentItem> importedList) {
        // With nothing to synchronize the imported list is returned as it is.
        if (synchronizingConfig == null || synchronizingConfig.isEmpty()) {
            return importedList;
        }
        // knownNames collects only the synchronizing names seen so far; the imported pages serve
        // solely for the equality check below.
        final Set<String> knownNames = new HashSet<String>(synchronizingConfig.size());
        final Map<String, QuotePagePersistentItem> knownWatchlist = new HashMap<String, QuotePagePersistentItem>();
        for (final QuotePagePersistentItem page : importedList) {
            knownWatchlist.put(page.getSymbol(), page);
        }
        for (final QuotePagePersistentItem qppi : synchronizingConfig) {
            final String name = qppi.getSymbol();
            String actualName = name;
            int idx = 1;
            // Repeated names get a counter suffix, so three "Tech" pages become "Tech", "Tech (1)"
            // and "Tech (2)", and each renamed page is pinned.
            while (knownNames.contains(actualName)) {
                actualName = name + " (" + idx + ")";
                idx++;
            }
            if (!AppLog.areEqual(name, actualName)) {
                qppi.setTitle(actualName);
                qppi.setPinned(true);
            } else {
                final QuotePagePersistentItem found = knownWatchlist.get(qppi.getSymbol());
                // A page that kept its name is hidden when an imported page with that name has the
                // same rows in the same order.
                if (found != null && sameInstruments(qppi, found, null)) {
                    qppi.setHidden(true);
                }
            }
            knownNames.add(actualName);
        }
        // Only the synchronizing pages are returned, with renames and hiding applied; the imported
        // pages are not added to this list.
        return synchronizingConfig;
    }

    public static Vector<QuotePagePersistentItem> parseWatchlistString(final String watchlistString) {
        final Vector<QuotePagePersistentItem> result = new Vector<QuotePagePersistentItem>();
        // A null string yields an empty list.
        if (watchlistString == null) {
            return result;
        }

        // Pages are separated by ";" and fields by ","; the first field minus its first character
        // is the name, so "AMy,c1,c2" gives page "My" with rows built from "c1" and "c2".
        final ExpiryData lists = StringUtils.split(watchlistString, ";");
        for (int i = 0; i < lists.size(); i++) {
            final ExpiryData items = StringUtils.split(lists.get(i), ",");
            final String wlName = items.get(0);
            final QuotePage wl = new QuotePage(wlName.substring(1), false, false);
            for (int j = 1; j < items.size(); j++) {
                final String conidEx = items.get(j);
                wl.addRow(new Quote(new ContractSpec(conidEx)));
            }
            final QuotePagePersistentItem page = new QuotePagePersistentItem(wl);
            // Each parsed page is marked hidden before being collected.
            page.setHidden(true);
            result.add(page);
        }
        return result;
    }

}
