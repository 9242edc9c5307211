package atws.activity.base;

/**
 * Marker interface for a screen that hosts the order subscriptions of its child fragments.
 */
public interface OrderSubscriptionCallback {

}
