/*
 * Table model for the scanner list. It owns a ScannerListBuilder and acts as that builder's
 * ScannerListOwner, returning itself as the table and ScannerManager as the store. Attaching
 * starts a load. A failed load, or a row change after a load has finished, reloads the activity
 * provider's layout subscription.
 */
package atws.shared.activity.scanner;

import alerts.SettingsStore;

import atws.shared.connection.Providers;
import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.ui.table.PausableTableModel;

import data.feed.ScannerListOwner;
import app.table.TableModel;

public class ScannerTable2 extends PausableTableModel implements ScannerListOwner {

    /**
     * Created while fields are initialized, after the superclass constructor has run; the
     * builder's constructor calls getTableModel and getScannerModel on this object.
     */
    private final ScannerListBuilder builder = new ScannerListBuilder(this);

    public ScannerListBuilder getBuilder() {
        return builder;
    }

    public ScannerTable2(BindableTableAdapter adapter) {
        super(adapter);
    }

    @Override
    public SettingsStore getScannerModel() {
        return ScannerManager.getInstance();
    }

    @Override
    public void onAttached() {
        // If the groups have not loaded yet, any existing subscription is unsubscribed before the
        // load starts.
        ScannerSubscription subscription = Providers.getActivityProvider().getLayoutProvider();
        if (subscription != null && ScannerManager.getInstance().getGroups() == null) {
            subscription.unsubscribe();
        }
        builder.load();
    }

    @Override
    public void onLoadFailed(String message) {
        ScannerSubscription subscription = Providers.getActivityProvider().getLayoutProvider();
        if (subscription != null) {
            subscription.reload();
            // After the reload, the failure message is passed to the subscription's filter.
            subscription.updateFilter(message);
        }
    }

    @Override
    public void notifyRowsChanged() {
        ScannerSubscription subscription = Providers.getActivityProvider().getLayoutProvider();
        // reloads the subscription only after the scanner list changed.
        if (subscription != null && builder.isChanged()) {
            subscription.reload();
        }
        super.notifyRowsChanged();
    }

    @Override
    public TableModel getTableModel() {
        return this;
    }
}
