package data.feed;

import alerts.SettingsStore;

import app.table.TableModel;

/**
 * The table that a scanner list is built into: the builder reads the scanners from its model and
 * posts the rebuilds to it.
 */
public interface ScannerListOwner {
    void onAttached();

    void post(Runnable task);

    void onLoadFailed(String message);

    TableModel getTableModel();

    SettingsStore getScannerModel();
}
