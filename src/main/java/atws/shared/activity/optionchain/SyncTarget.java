package atws.shared.activity.optionchain;

/**
 * What a sync event layout of the option chain is kept in step with.
 */
public interface SyncTarget {
}
