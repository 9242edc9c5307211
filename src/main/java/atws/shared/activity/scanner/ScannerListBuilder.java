/*
 * Fills the scanner list's table rows from the shared settings store. load asks the store for data
 * asynchronously, and the store's success callback posts a rebuild through the owner. rebuildList
 * then replaces all rows with a device heading, the stored items and, when records are enabled, a
 * cloud section. Inserting or removing an item changes the store first and then schedules the same
 * rebuild. The changed flag is cleared by load and set by either callback, so the owner can tell
 * whether a load has finished.
 */
package atws.shared.activity.scanner;

import alerts.ScannerEntry;
import alerts.ScannerSearchItem;
import alerts.SettingsStore;
import alerts.TitledItem;

import data.feed.ScannerListOwner;
import app.table.RowList;
import app.table.TableModel;

import text.TextTemplates;

import java.util.List;

public class ScannerListBuilder {

    private final ScannerListOwner owner;

    private boolean changed;

    private final TableModel table;

    private final SettingsStore model;

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            rebuildList();
        }
    };

    private SettingsStore.Callback listener = new SettingsStore.Callback() {
        @Override
        public void onDone() {
            changed = true;
            owner.post(refreshTask);
        }

        @Override
        public void onFailed(String errMsg) {
            changed = true;
            owner.onLoadFailed(errMsg);
        }
    };

    public boolean isChanged() {
        return changed;
    }

    public ScannerListBuilder(ScannerListOwner _owner) {
        owner = _owner;
        table = owner.getTableModel();
        table.setFilter(TextTemplates.resolve(TextTemplates.LIST_FILTER));
        model = owner.getScannerModel();
    }

    public void load() {
        changed = false;
        model.requestLoad(listener);
    }

    public void scheduleRefresh() {
        owner.post(refreshTask);
    }

    /**
     * Rows are rebuilt from scratch, so the device heading always comes first. With three stored
     * items, the list becomes the heading, three item rows, then any cloud rows.
     */
    private void rebuildList() {
        RowList groupRows = table.getRows();
        groupRows.removeAllElements();
        List<TitledItem> scannerSearches = model.getItems();
        int total = scannerSearches.size();
        groupRows.add(new ScannerItem(null, 1));
        for (int i = 0; i < total; i++) {
            groupRows.add(new ScannerItem(scannerSearches.get(i), 0));
        }
        if (ScannerManager.loadRecords()) {
            List<ScannerEntry> scanners = model.getSources();
            // When sources exist, they become a cloud section of entries. Otherwise the store's
            // busy state decides which status row appears under the cloud heading.
            if (scanners != null) {
                addQuoteItems(scanners);
            } else if (!model.isBusy()) {
                groupRows.add(new ScannerItem(null, 2));
                groupRows.add(new ScannerItem(null, 3));
            } else if (!groupRows.isEmpty()) {
                groupRows.add(new ScannerItem(null, 2));
                groupRows.add(new ScannerItem(null, 4));
            } else {
                table.setFilter(table.getHeader());
            }
        }
        table.notifyRowsChanged();
    }

    public void addItem(ScannerSearchItem scanner) {
        // Appending uses the current item count as the insert position.
        addItemAt(scanner, model.getItems().size());
    }

    public void addItemAt(ScannerSearchItem scanner, int position) {
        model.insertItem(scanner, position);
        scheduleRefresh();
    }

    public void removeItem(ScannerSearchItem scanner) {
        model.removeItem(scanner);
        scheduleRefresh();
    }

    private void addQuoteItems(List<ScannerEntry> scanners) {
        RowList filteredRows = table.getRows();
        filteredRows.add(new ScannerItem(null, 2));
        for (ScannerEntry scan : scanners) {
            filteredRows.add(new ScannerItem(scan, 0));
        }
    }
}
