/*
 * Exposes the platform service and the paper account disclaimer prompt.
 */
package atws.activity.base;

import atws.app.Platform;

public interface ServiceHost {

    Platform service();

    void showPaperAccountDisclaimerDialogIfNeeded();
}
