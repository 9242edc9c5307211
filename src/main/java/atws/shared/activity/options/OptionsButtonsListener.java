/*
 * Callbacks invoked from OptionsButtons, each from the click listener of one bound button.
 */
package atws.shared.activity.options;

public interface OptionsButtonsListener {

    void openOptionsChainScreen();

    void openWebAppOptionsChainScreen();

    void openFutureSpreadScreen();

    void openBookTrader();

    void exerciseOption();

    void openWheelOrder();

    void addTickerToWatchlist();
}
