/*
 * Callback for changes to the quote list and for row selection.
 */
package atws.shared.activity.quotes;

public interface QuotesListener {

    void onQuotesChanged();

    void onRowSelected(QuotesTableRow row);
}
