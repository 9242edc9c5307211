/*
 * Lets a component be switched into or out of privacy mode and queried.
 */
package atws.shared.ui.component;

public interface PrivacyModeAware {
    void privacyMode(boolean b);

    boolean privacyMode();
}
