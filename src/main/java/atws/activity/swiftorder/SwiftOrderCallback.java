/*
 * Lets a subscription ask its attached UI to show dialogs or order counts.
 */
package atws.activity.swiftorder;

public interface SwiftOrderCallback {    
    void showSnapshotDialog();
    void showConsolidatedDialog();
    void updateLiveOrders(String text);
}
