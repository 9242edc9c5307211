/*
 * Receives credentials submitted by the demo login dialog and supplies its context.
 */
package atws.shared.activity.login;

import android.content.Context;

import app.auth.LoginCredentials;

public interface LoginDialogHost {
    void onLogin(LoginCredentials savedCreds);

    Context getContext();
}
