/*
 * Receives notice that a wheel item changed, with two int values.
 */
package atws.shared.ui.component;

public interface ItemChangeListener {
    void onItemChanged(WheelItem item, int values, int valuesOffset);
}
