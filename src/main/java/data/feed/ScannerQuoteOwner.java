package data.feed;

import alerts.ScannerProfile;

import app.table.TableModel;

/**
 * The table of the quotes that one scanner delivers.
 */
public interface ScannerQuoteOwner {
    void onAttached();

    void onDetach();

    /**
     * The scanner's fields changed to these ids.
     */
    void updateFields(String[] fieldIds);

    ScannerProfile getQuote();

    String getSymbol();

    void refreshRows();

    TableModel getTableModel();

    boolean isScannerModel();
}
