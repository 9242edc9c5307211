/*
 * Gives access to a quotes page and a way to refresh its display.
 */
package atws.shared.activity.quotes;

public interface QuotePageHolder {
    QuotePage getQuotePage();
    
    void refresh();
}
