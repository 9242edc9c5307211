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
     * Asks for the data of this page's expiry.
     */
    public abstract void resubscribe();
}
