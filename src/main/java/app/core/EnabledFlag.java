/*
 * A mutable boolean holder that starts false and has no synchronization.
 */
package app.core;

public class EnabledFlag {
    private boolean enabled = false;

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
