/*
 * Declares the accessors the app supplies on top of the auth callbacks: login status, bulletins,
 * stored credentials, the FYI handler and the pending alert prompts.
 */
package atws.shared.app;

import atws.shared.activity.login.LoginStatusHandler;
import atws.shared.bulletin.BulletinHandler;
import auth.AuthCallbacks;
import app.auth.UserCredentials;
import app.prompt.PromptRequest;

import java.util.List;

public interface AppCallbacks extends AuthCallbacks {
    LoginStatusHandler getLoginController();
    BulletinHandler getBulletinHandler();
    UserCredentials getStorage();
    InNutshellFyiHandler getFyiHandler();
    List<PromptRequest> getAlerts();
}
