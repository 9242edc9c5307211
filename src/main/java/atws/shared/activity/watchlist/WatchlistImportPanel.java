/*
 * Drives a watchlist import screen. The user picks a source device on a tab, and the panel
 * downloads that device's cloud configuration on a worker thread while a progress dialog shows. It
 * then splits the remote watchlists, measured against the local ones, into a sync checklist and an
 * import checklist. A mode button merges the checked items into local storage and saves them, then
 * rebuilds the lists on the UI thread and reports any truncated items in a message dialog. Device,
 * mode, info text, remote lists, selections and truncation info survive recreation through
 * saveState and restoreState; init must run before any other method, and subclasses supply
 * refresh.
 */
package atws.shared.activity.watchlist;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.cloud.s3.CloudStorage;
import app.cloud.s3.CloudWorkerThread;
import app.core.AppLog;
import app.control.Control;

import atws.shared.R;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.dialogs.SuppressibleDialog2;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.localization.AppResources;
import atws.shared.ui.SafeProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * selectedDevice stays null until a tab selection or restored state sets it, and each adapter is
 * null whenever its list is hidden or shows the empty message.
 */
public abstract class WatchlistImportPanel {
    private View rootView;
    private TabLayout deviceTabs;
    private Button importButton;
    private Button overwriteButton;
    private Button appendButton;
    private View bottomButtons;
    private View syncItemList;
    private View importItemList;
    private View syncPanel;
    private SyncCheckList syncAdapter;
    private SyncCheckList importAdapter;
    private ProgressDialog downloadProgress;
    private SuppressibleDialog2 messageDialog;
    private WatchlistView host;

    private Integer selectedDevice;
    private Integer selectedMode = defaultMode;
    private String infoText;
    /**
     * Non-null while a truncation message is pending, so saveState can carry it across recreation;
     * the dialog's OK button clears it.
     */
    private ArrayList<String> truncatedItems;
    private PersistentStore storage = UserPersistentStorage.getInstance();

    private static final int defaultMode = R.string.OVERWRITE;
    /**
     * Parallel to deviceIds: tab position i shows the label sourceDeviceIds[i] and selects
     * deviceIds[i], so both arrays must keep the same order.
     */
    private static final Integer[] sourceDeviceIds = {
            R.string.FROM_DESKTOP,
            R.string.FROM_PHONE,
            R.string.FROM_TABLET,
    };
    private static final Integer[] deviceIds = {
            R.string.DESKTOP,
            R.string.SMARTPHONE,
            R.string.TABLET,
    };

    protected WatchlistImportPanel() {
    }

    private int maxPages() {
        return QuotesPageTracker.MAX_PAGES;
    }

    private void setupTabs(TabLayout tabs) {
        for (int i = 0; i < sourceDeviceIds.length; i++) {
            tabs.addTab(tabs.newTab().setText(AppResources.getString(sourceDeviceIds[i])), false);
        }

        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                // The tab position indexes deviceIds directly, so the tabs added in setupTabs must
                // match that array one to one.
                int deviceId = deviceIds[tab.getPosition()];
                // Skips the download when the tab maps to the device already selected;
                // restoreState sets selectedDevice before selecting the tab, so a restored tab
                // does not start a second download.
                if (selectedDevice == null || (selectedDevice != null && selectedDevice != deviceId)) {
                    selectDevice(deviceId);
                }
            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
            }
        });
    }

    private int indexOfDevice(int deviceId) {
        for (int i = 0; i < deviceIds.length; i++) {
            if (deviceId == deviceIds[i])
                return i;
        }
        return deviceId;
    }

    /**
     * Dropping both adapters and hiding the panels first keeps lists from the previous device out
     * of a later merge; the mode falls back to OVERWRITE for each new device.
     */
    private void selectDevice(int deviceId) {
        importAdapter = syncAdapter = null;
        hideAllPanels();
        selectedDevice = deviceId;
        selectedMode = defaultMode;
        startImport(selectedDevice);
    }

    public void init(WatchlistView host, View rootView, Bundle savedInstanceState) {
        this.host = host;
        this.rootView = rootView;
        deviceTabs = (TabLayout) findView(R.id.import_tabs);
        importButton = (Button) findView(R.id.importButton);
        overwriteButton = (Button) findView(R.id.overwriteButton);
        appendButton = (Button) findView(R.id.appendButton);
        bottomButtons = findView(R.id.bottom_buttons);
        syncItemList = findView(R.id.sync_item_list);
        importItemList = findView(R.id.import_item_list);
        syncPanel = findView(R.id.sync_panel);

        // Adding the tabs with selection off fires no listener here; a download starts only when a
        // tab is selected below or in restoreState.
        setupTabs(deviceTabs);

        ((TextView) syncItemList.findViewById(R.id.watchlist_multichoice_label)).setText(R.string.SYNCHRONIZE);
        ((TextView) importItemList.findViewById(R.id.watchlist_multichoice_label)).setText(R.string.IMPORT);
        // The single import button and the overwrite button both merge in OVERWRITE mode;
        // rebuildWatchlists shows either the import button or the append/overwrite pair, never
        // both.
        bindModeButton(importButton, R.string.OVERWRITE);
        bindModeButton(overwriteButton, R.string.OVERWRITE);
        bindModeButton(appendButton, R.string.APPEND);
        hideAllPanels();
        int deviceId;
        // Only a fresh start picks a tab. Desktop is chosen when page names from an earlier
        // desktop import were stored, otherwise the current device. Selecting the tab fires the
        // listener, which starts the download.
        if (savedInstanceState == null) {
            if (storage.getPrevImportedPages() != null) {
                deviceId = R.string.DESKTOP;
            } else {
                deviceId = getDefaultDevice();
            }

            if (deviceId >= 0) {
                int tabIdx = indexOfDevice(deviceId);
                if (tabIdx >= 0) {
                    deviceTabs.getTabAt(tabIdx).select();
                }
            }
        }


        // Id 53 is the id that createDialog answers with this dialog.
        final SuppressibleDialog2 dialog = new SuppressibleDialog2(this.host.getActivity(), 53, true, false);
        dialog.setPositiveButton(AppResources.getString(R.string.OK), new Runnable() {
            public void run() {
                // Clearing truncatedItems on OK stops saveState from showing the same message
                // again after recreation.
                truncatedItems = null;
                dialog.dismiss();
            }
        });
        messageDialog = dialog;
    }

    private void bindModeButton(Button button, final int mode) {
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedMode = mode;
                handleMerge2(selectedMode);
            }
        });
    }

    /**
     * Merges the checked sync and import items into the local pages using the given mode, then
     * saves the result asynchronously.
     */
    private void handleMerge2(final int modeId) {
        AppLog.log("handleMerge(modeId=" + modeId + ")");
        // Captured before saving, so the lists can be rebuilt afterwards from the same remote
        // watchlists even though the adapters are replaced.
        final Vector adapterWatchlists = QuotesPageManager.extractAdapterWatchlists(syncAdapter, importAdapter);
        AppLog.log(" extractAdapterWatchlists=" + adapterWatchlists);
        Vector toSync = new Vector();
        Vector toImport = new Vector();
        QuotesPageManager.collectChecked(syncAdapter, toSync, true);
        AppLog.log(" toSync=" + toSync);
        QuotesPageManager.collectChecked(importAdapter, toImport, true);
        AppLog.log(" toImport=" + toImport);

        // Page names are recorded only for desktop imports. For any other device, null is stored,
        // which clears the previous desktop names that init and rebuildWatchlists rely on.
        final List pageNames =
                (selectedDevice != null && selectedDevice == R.string.DESKTOP) ?
                        QuotesPageManager.extractPageNames(syncAdapter, importAdapter) : null;
        AppLog.log(" pageNames=" + pageNames);

        final ArrayList<String> truncateInfo = new ArrayList<String>();

        // merge adds to truncateInfo an entry for each item it had to cut; the list is shown once
        // the save completes.
        Vector merged = QuotesPageManager.merge(getLocalWatchlists(), toSync, toImport, modeId, truncateInfo);
        AppLog.log(" merge()... runcateInfo=" + truncateInfo);

        AppLog.log(" userPersistentStorage.saveQuotePages()... merged=" + merged);

        // The save callback may run off the UI thread, so storage flags are set there directly
        // while all view work is posted through runOnUi.
        storage.saveQuotePages(merged, new Runnable() {
            public void run() {
                AppLog.log(" saveQuotePages.run()");
                storage.setPrevImportedPages(pageNames);
                storage.markInitialized();
                // Only an overwrite import from the current device counts as the initial import;
                // after that, rebuildWatchlists no longer preselects import items.
                if (selectedDevice != null && selectedDevice == getDefaultDevice() && modeId == R.string.OVERWRITE) {
                    storage.markImported();
                }
                runOnUi(new Runnable() {
                    public void run() {
                        // Passing false rebuilds with default selections rather than the checks
                        // the user just merged.
                        rebuildWatchlists(adapterWatchlists, false);
                        showTruncated(truncateInfo);
                        refresh();
                        Toast.makeText(host.getActivity(), R.string.WATCHLIST_SYNC_COMPLETE, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Builds the message as the heading followed by one line per entry. For example, entries "A"
     * and "B" give heading, newline, "A", newline, "B". Nothing is shown for an empty list.
     */
    private void showTruncated(ArrayList<String> truncateInfo) {
        if (!truncateInfo.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(AppResources.getString(R.string.ITEMS_TRUNCATED));
            for (String s : truncateInfo) {
                sb.append("\n").append(s);
            }
            // Kept so that saveState can re-show the same message after recreation.
            truncatedItems = truncateInfo;
            messageDialog.setMessage(sb.toString());
            messageDialog.showIfNeeded();
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;

        // getInt returns 0 when the key is absent, so 0 means no device was saved.
        int sDevice = savedInstanceState.getInt("KEY_SELECTED_DEVICE");
        if (sDevice != 0) {
            selectedDevice = sDevice;
            deviceTabs.getTabAt(indexOfDevice(sDevice)).select();
        }
        selectedMode = savedInstanceState.getInt("KEY_SELECTED_MODE");
        String iText = savedInstanceState.getString("KEY_INFO_TEXT");

        if (AppLog.isNotEmpty(iText)) {
            showInfoText(iText);
        }

        String js = savedInstanceState.getString("KEY_REMOTE_WATCHLISTS");
        if (AppLog.isNotEmpty(js)) {
            List<QuotePagePersistentItem> watchlists = QuotePagePersistentItem.parseItems(js);
            // Rebuilding with false builds fresh adapters; the saved check states are applied
            // afterwards, and restoreSelection ignores a missing adapter or array.
            rebuildWatchlists(watchlists, false);
            restoreSelection(syncAdapter, savedInstanceState.getBooleanArray("KEY_SYNC_SELECTION"));
            restoreSelection(importAdapter, savedInstanceState.getBooleanArray("KEY_IMPORT_SELECTION"));
        }
        truncatedItems = savedInstanceState.getStringArrayList("KEY_TRUNCATE_INFO");
        if (truncatedItems != null) {
            showTruncated(truncatedItems);
        }

    }

    /**
     * Detaches the view from the shared downloader so its callbacks stop reaching this host;
     * bindCloud reattaches it.
     */
    public void unbindCloud() {
        WatchlistDownloader wd = WatchlistDownloader.getInstance();
        if (wd != null) {
            wd.attachView(null);
        }
    }

    public void bindCloud() {
        WatchlistDownloader wd = WatchlistDownloader.getInstance();
        if (wd != null) {
            wd.attachView(host);
        }
    }

    private void restoreSelection(SyncCheckList checkList, boolean[] sel) {
        if (checkList != null && sel != null) {
            checkList.setSelection(sel);
        }
    }

    /**
     * The remote watchlists are serialized only when at least one adapter holds items, and the
     * selections are saved only together with them, since restoring a selection needs the rebuilt
     * adapter.
     */
    public void saveState(Bundle outState) {
        if (selectedDevice != null) {
            outState.putInt("KEY_SELECTED_DEVICE", selectedDevice);
        }
        outState.putInt("KEY_SELECTED_MODE", selectedMode);
        if (AppLog.isNotEmpty(infoText)) {
            outState.putString("KEY_INFO_TEXT", infoText);
        }
        Vector<QuotePagePersistentItem> rWatchlists = QuotesPageManager.extractAdapterWatchlists(syncAdapter, importAdapter);
        if (!rWatchlists.isEmpty()) {
            outState.putString("KEY_REMOTE_WATCHLISTS", QuotePagePersistentItem.serializeItems(rWatchlists));
            if (syncAdapter != null) {
                outState.putBooleanArray("KEY_SYNC_SELECTION", syncAdapter.getSelection());
            }
            if (importAdapter != null) {
                outState.putBooleanArray("KEY_IMPORT_SELECTION", importAdapter.getSelection());
            }
        }
        if (truncatedItems != null) {
            outState.putStringArrayList("KEY_TRUNCATE_INFO", truncatedItems);
        }
    }


    /**
     * Also clears infoText, so a hidden message is not saved and restored.
     */
    private void hideAllPanels() {
        bottomButtons.setVisibility(View.GONE);
        syncItemList.setVisibility(View.GONE);
        importItemList.setVisibility(View.GONE);
        syncPanel.setVisibility(View.GONE);
        hideInfoText();
    }

    private void hideInfoText() {
        findView(R.id.info_text_panel).setVisibility(View.GONE);
        infoText = null;
    }

    /**
     * Resets the shared downloader and, if the progress dialog already exists, resyncs its bar.
     * Showing dialog 54 calls createDialog the first time. The download then runs on the cloud
     * worker thread, and the downloader reports progress and results back through its attached
     * view.
     */
    private void startImport(final int deviceId) {
        final WatchlistDownloader downloader = WatchlistDownloader.getInstance();
        downloader.reset();
        if (downloadProgress != null) {
            downloadProgress.setProgress(downloader.getProgress());
        }
        host.getActivity().showDialog(54);
        final CloudWorkerThread workerThread = CloudWorkerThread.getInstance();
        workerThread.execute(new Runnable() {
            @Override
            public void run() {
                CloudStorage instance = Control.getInstance().getAccountCode();
                // When cloud storage is gone, the task logs a warning and returns without
                // downloading.
                if (instance == null) {
                    AppLog.warning("'importDeviceConfiguration' failed since CloudStorageManager is already destroyed.");
                    return;
                }
                instance.download(QuotesPageManager.configurationFor(deviceId), downloader);
            }
        });
    }

    public void setProgress(int progress) {
        if (downloadProgress != null) {
            downloadProgress.setProgress(progress);
        }
    }

    public void onDownloadFinished(boolean failed) {
        // Removing the dialog, rather than dismissing it, makes the next showDialog(54) build a
        // fresh one through createDialog.
        host.getActivity().removeDialog(54);
        if (failed) {
            showInfoText(AppResources.getString(R.string.ERROR_GETTING_CLOUD_CONFIGURATION));
        }
    }

    public void showUpgradeMessage() {
        int arg = selectedDevice;
        // The lower-cased device name fills two slots of the format, and the third slot is the
        // desktop or handheld configuration text.
        String name = AppResources.getString(arg).toLowerCase();
        int text = arg == R.string.DESKTOP ? R.string.WATCHLIST_SYNC_DESKTOP_CONFIG : R.string.WATCHLIST_SYNC_HANDHELD_CONFIG;
        showInfoText(AppResources.getFormattedString(R.string.WATCHLIST_SYNC_PLEASE_UPGRADE, name, name, AppResources.getString(text)));
    }

    private void showInfoText(String text) {
        findView(R.id.info_text_panel).setVisibility(View.VISIBLE);
        ((TextView) findView(R.id.info_text)).setText(text);
        infoText = text;
    }

    /**
     * Rebuilds both checklists from the remote watchlists; keepCheckOnResize carries the current
     * checks over to the new adapters instead of applying default selections.
     */
    public void rebuildWatchlists(List<QuotePagePersistentItem> rWatchlists, boolean keepCheckOnResize) {
        AppLog.log("handleRebuildWatchlists remoteWatchlists=" + rWatchlists);
        // A configuration with no watchlists gets the upgrade message and leaves the panels as
        // they are.
        if (rWatchlists.isEmpty()) {
            AppLog.error("Configuration with no watchlists retrieved from cloud");
            showUpgradeMessage();
            return;
        }
        boolean[] s = null;
        boolean[] i = null;
        // Selections are read before the adapters are replaced below, since createAdapter builds
        // new ones.
        if (keepCheckOnResize && syncAdapter != null) {
            s = syncAdapter.getSelection();
        }
        if (keepCheckOnResize && importAdapter != null) {
            i = importAdapter.getSelection();
        }
        syncPanel.setVisibility(View.VISIBLE);

        List<QuotePagePersistentItem> lWatchlists = getLocalWatchlists();
        AppLog.log(" localWatchlists=" + lWatchlists);

        // Read-only local pages take no part in classification, so they are never offered for
        // sync.
        lWatchlists = withoutReadOnly(lWatchlists);
        AppLog.log(" without readonly localWatchlists=" + lWatchlists);

        List<ImportItem> syncItems = new ArrayList<ImportItem>();
        List<ImportItem> importItems = new ArrayList<ImportItem>();
        QuotesPageManager.classify(selectedMode, lWatchlists, rWatchlists, syncItems, importItems);

        boolean hasPendingItems = false;

        if (!syncItems.isEmpty()) {
            syncAdapter = createAdapter(syncItemList, syncItems);
            hasPendingItems = hasPendingItems(syncItems);
            if (s != null) {
                syncAdapter.setSelection(s);
            } else if (selectedDevice != null && selectedDevice == R.string.DESKTOP) {
                syncAdapter.setSelection(QuotesPageManager.initialSelection(storage.getPrevImportedPages(), syncItems));
            }
        } else {
            hideSyncList();
        }
        if (importItems.isEmpty()) {
            showEmptyImport();
        } else {
            findView(R.id.import_item_list).findViewById(R.id.imported_msg).setVisibility(View.GONE);
            findView(R.id.import_item_list).findViewById(R.id.item_list).setVisibility(View.VISIBLE);
            importAdapter = createAdapter(importItemList, importItems);
            if (i != null) {
                importAdapter.setSelection(i);
            } else if (selectedDevice != null &&
                    selectedDevice == getDefaultDevice() && !storage.hasImported()) {
                // preselect as many imports as still fit under the page limit
                boolean checked[] = new boolean[importItems.size()];
                int countedPages = countPages();
                // If the limit were 10, with 8 visible local pages and 5 import items, 5 + 8
                // exceeds 10, so only the first 2 items are checked; with 5 pages, all 5 fit and
                // all are checked.
                Arrays.fill(checked, 0, checked.length + countedPages > maxPages() ? maxPages() - countedPages : checked.length, true);
                importAdapter.setSelection(checked);
            }
        }

        // The sync panel stays visible when any item was classified; it is hidden only when both
        // lists came back empty.
        if (hasPendingItems || !importItems.isEmpty() || !syncItems.isEmpty()) {
        } else {
            syncPanel.setVisibility(View.GONE);
        }

        bottomButtons.setVisibility(View.VISIBLE);
        // Unsynced sync items call for a choice between append and overwrite, so the pair replaces
        // the single import button.
        importButton.setVisibility(hasPendingItems ? View.GONE : View.VISIBLE);
        appendButton.setVisibility(hasPendingItems ? View.VISIBLE : View.GONE);
        overwriteButton.setVisibility(hasPendingItems ? View.VISIBLE : View.GONE);
        if (!syncItems.isEmpty() || !importItems.isEmpty()) {
            updateButtons();
        }
    }

    /**
     * Returns a new list, so the list returned by storage is left unchanged.
     */
    private List<QuotePagePersistentItem> withoutReadOnly(List<QuotePagePersistentItem> watchlists) {
        List<QuotePagePersistentItem> result = new ArrayList<QuotePagePersistentItem>();
        for (QuotePagePersistentItem s : watchlists) {
            if (!s.isReadOnly()) {
                result.add(s);
            }
        }
        return result;
    }

    private List<QuotePagePersistentItem> getLocalWatchlists() {
        return storage.getQuotePages();
    }

    /**
     * Returns true at the first sync item not yet synced, and false for an empty list.
     */
    private boolean hasPendingItems(List<ImportItem> syncItems) {
        for (ImportItem importItem : syncItems) {
            if (!importItem.isSynced()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The import section stays visible with its message, and the adapter is set to null so merging
     * and updateButtons treat it as having no items.
     */
    private void showEmptyImport() {
        importItemList.setVisibility(View.VISIBLE);
        importItemList.findViewById(R.id.imported_msg).setVisibility(View.VISIBLE);
        importItemList.findViewById(R.id.item_list).setVisibility(View.GONE);
        importAdapter = null;
    }

    private void hideSyncList() {
        findView(R.id.sync_item_list).setVisibility(View.GONE);
        syncAdapter = null;
    }

    private SyncCheckList createAdapter(View root, List<ImportItem> items) {
        root.setVisibility(View.VISIBLE);
        SyncCheckList adapter = new SyncCheckList(host, items);
        adapter.populate((LinearLayout) root.findViewById(R.id.item_list));
        return adapter;
    }

    protected abstract void refresh();


    /**
     * Enables all three buttons when either adapter has a checked item that is not yet synced; a
     * null adapter counts as having none.
     */
    public void updateButtons() {
        boolean enabled = syncAdapter != null && syncAdapter.hasUnsyncedSelection() ||
                importAdapter != null && importAdapter.hasUnsyncedSelection();
        importButton.setEnabled(enabled);
        appendButton.setEnabled(enabled);
        overwriteButton.setEnabled(enabled);
    }

    /**
     * Counts visible local pages plus checked import items and returns true, with a toast, when
     * the total passes the limit. For example, 8 pages plus 3 checked items gives 11, which
     * exceeds a limit of 10.
     */
    public boolean checkPageLimit() {
        int pageCount = countPages();
        if (importAdapter != null) {
            pageCount += importAdapter.getCheckedCount();
        }
        boolean exceeded = pageCount > maxPages();
        if (exceeded) {
            Toast.makeText(
                    host.getActivity(),
                    AppResources.getFormattedString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, new Object[] { Integer.toString(maxPages()) }),
                    Toast.LENGTH_SHORT).show();
        }
        return exceeded;
    }


    /**
     * Hidden pages do not count toward the limit, and a null page list counts as zero.
     */
    private int countPages() {
        List<QuotePagePersistentItem> localWatchlists = getLocalWatchlists();
        int count = 0;
        if (localWatchlists != null) {
            for (QuotePagePersistentItem item : localWatchlists) {
                if (item.isHidden()) {
                    continue;
                }
                count++;
            }
        }
        return count;
    }

    /**
     * Answers dialog id 54 with a new download progress dialog whose cancel stops the shared
     * downloader, id 53 with the message dialog built in init, and any other id with null.
     */
    public Dialog createDialog(int id) {
        if (id == 54) {
            downloadProgress = createProgressDialog();
            downloadProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    WatchlistDownloader.getInstance().cancel();
                }
            });
            // The new dialog starts at the downloader's current progress, so it matches the state
            // after recreation.
            downloadProgress.setProgress(WatchlistDownloader.getInstance().getProgress());
            return downloadProgress;
        }

        if (id == 53) {
            return messageDialog;
        }

        return null;
    }

    /**
     * Reattaches only when this instance has created a progress dialog, that is, after a download
     * has been started here.
     */
    public void reattach(Bundle savedInstanceState) {
        if (downloadProgress != null) {
            WatchlistDownloader.getInstance().attachView(host);
        }
    }

    private ProgressDialog createProgressDialog() {
        ProgressDialog result = new SafeProgressDialog(host.getActivity());
        result.setMessage(AppResources.getString(R.string.DOWNLOADING_CLOUD_CONFIGURATION));
        result.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog can be cancelled with back, which triggers the cancel listener set in
        // createDialog, but not by touching outside it.
        result.setCanceledOnTouchOutside(false);
        result.setCancelable(true);
        return result;
    }

    protected View findView(int res_id) {
        return rootView.findViewById(res_id);
    }

    /**
     * Used by the save callback in handleMerge2, which may run off the UI thread.
     */
    private void runOnUi(Runnable r) {
        host.getActivity().runOnUiThread(r);
    }

    /**
     * The device this app runs on, as reported by QuotesPageManager; it decides the default tab
     * and the first-import preselection.
     */
    private static int getDefaultDevice() {
        return QuotesPageManager.currentDeviceId();
    }
}
