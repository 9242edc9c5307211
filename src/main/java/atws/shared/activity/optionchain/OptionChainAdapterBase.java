package atws.shared.activity.optionchain;

/**
 * The adapter of one page of the option chain screen, as the shared chain code hands it on.
 */
public abstract class OptionChainAdapterBase {
    /**
     * Drops the selected row, so no row stays expanded.
     */
    public abstract void collapse();

    /**
     * Shows the page's rows and subscribes their market data.
     */
    public abstract void resubscribe();

    /**
     * Shows the rows again, on the UI thread, after market data of their legs came.
     */
    public abstract void onRowsChanged();
}
