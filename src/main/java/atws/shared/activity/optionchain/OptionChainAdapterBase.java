package atws.shared.activity.optionchain;

/**
 * The adapter of one page of the option chain screen, as the shared chain code hands it on.
 */
public abstract class OptionChainAdapterBase {
}
