/*
 * Mutable on/off flag; setEnabled returns the same object so calls can be chained.
 */
package atws.shared.row;

public class ToggleState {
    private boolean enabled;

    public boolean getEnabled() {
        return enabled;
    }

    public ToggleState setEnabled(boolean val) {
        enabled = val;
        return this;
    }
}
