/*
 * Installs an empty anonymous Listener as the shared listener whenever install() is called.
 */
package atws.shared.app;

import app.core.ListenerHolder;

public class AppDefaults extends ListenerHolder {
    public static void install() {
        setListener(new Listener() {});
    }
}
