/*
 * Table model for a single scanner's results, acting as ScannerQuoteOwner for its ScannerSelection
 * helper. Attaching starts the helper, detaching stops it, and field updates are sent to the
 * activity provider's list subscription. setScanner must be called before the helper asks for
 * getQuote or getSymbol, which both depend on whether the item is selectable.
 */
package atws.shared.activity.scanner;

import alerts.ScannerEntry;
import alerts.ScannerProfile;
import alerts.ScannerSearchItem;
import alerts.TitledItem;

import atws.shared.connection.Providers;
import atws.shared.ui.table.PausableTableModel;

import data.feed.ScannerQuoteOwner;
import data.feed.ScannerSelection;
import app.table.TableModel;

public class ScannerTableRow2 extends PausableTableModel implements ScannerQuoteOwner {

    private TitledItem scanner;
    private final ScannerSelection helper = new ScannerSelection(this);

    public ScannerSelection getHelper() {
        return helper;
    }

    public void setScanner(TitledItem scanner) {
        this.scanner = scanner;
    }

    public ScannerTableRow2(ScannerTable table) {
        super(table);
    }

    @Override
    public void onAttached() {
        helper.start();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        helper.stop();
    }

    @Override
    public void updateFields(String[] fieldIds)  {
        ScannerQuoteSubscription quoteSubscription = Providers.getActivityProvider().getListProvider();
        if (quoteSubscription != null) {
            quoteSubscription.updateFields(fieldIds);
        }
    }

    /**
     * A non-selectable item is a search item and returns its profile. A selectable item returns
     * null here, which is the reverse of getSymbol.
     */
    @Override
    public ScannerProfile getQuote() {
        if (!scanner.isSelectable()) {
            return ((ScannerSearchItem)scanner).getProfile();
        }
        return null;
    }

    @Override
    public String getSymbol() {
        if (scanner.isSelectable()) {
            return ((ScannerEntry)scanner).getName();
        }
        return null;
    }

    /**
     * Refreshing the headers requires the listener to be a ScannerTable.
     */
    @Override
    public void refreshRows() {
        if (getListener() != null) {
            ((ScannerTable) getListener()).updateHeaders();
        }
    }

    @Override
    public TableModel getTableModel() {
        return this;
    }

    @Override
    public boolean isScannerModel() {
        return true;
    }
}
