/*
 * Callbacks the future spread dialog makes for its two actions.
 */
package atws.shared.futurespread;

public interface FutureSpreadListener {
    void addSelectedToWatchlist();

    void showSelectedQuoteDetails();

}
