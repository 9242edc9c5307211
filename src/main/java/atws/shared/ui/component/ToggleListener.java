/*
 * Receives the new on or off state of a toggle.
 */
package atws.shared.ui.component;

public interface ToggleListener {

    void onToggled(boolean toggled);
}
