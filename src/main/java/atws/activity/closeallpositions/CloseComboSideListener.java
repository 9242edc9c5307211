/*
 * Callback to close one side of a combo; true selects the long side.
 */
package atws.activity.closeallpositions;

public interface CloseComboSideListener {
    void closeComboSide(boolean longSide);
}
