package atws.activity.login;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.auth.LoginCredentials;
import app.auth.UserCredentials;

import atws.app.ClientManager;
import atws.app.R;
import atws.shared.activity.login.DemoLoginDialog;
import atws.shared.activity.login.LoginDialogHost;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.MiscUrlStorage;

/**
 * The login screen: the user enters user name and password and logs in to the production
 * server, or tries the demo with his e-mail.
 */
public class LoginActivity extends LoginAbstractActivity implements LoginDialogHost {

    @Override
    protected int contentLayoutId() {
        return R.layout.login;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        findViewById(R.id.try_demo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("atws.demo.user.email.login.type", (MiscUrlStorage.isPwdDemo() ? DemoLoginDialog.DemoLoginType.EMAIL_AND_PWD : DemoLoginDialog.DemoLoginType.EMAIL_ONLY).name());
                showDialog(57, bundle);
            }
        });
    }

    @Override
    protected void setVersion(CharSequence version) {
        ((TextView) findViewById(R.id.text_version)).setText(version);
    }

    /**
     * After a failed login the entered password is dropped, unless the user keeps it saved.
     */
    public void clearPasswordIfNeeded() {
        if (!ApplicationSettings.instance.isPasswordSaved()) {
            clearPassword();
        }
    }

    /**
     * The state of the demo e-mail changed: the screen's menu is built again.
     */
    public void onDemoEmailStateUpdated() {
        invalidateOptionsMenu();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return id == 57 ? new DemoLoginDialog(this, args) : super.onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        if (id == 57) {
            ((DemoLoginDialog) dialog).init(args);
        }
    }

    /**
     * The demo's e-mail (and password): the login goes as the shared demo user, with them attached.
     */
    @Override
    public void onLogin(LoginCredentials savedCreds) {
        UserCredentials demo = new UserCredentials(UserCredentials.DEMO_TWS.getUserName(), UserCredentials.DEMO_TWS.getFullPassword(), null, false);
        demo.setDemoCredentials(savedCreds);
        ClientManager.initAlertService().initFyiSettings().login(demo);
    }

    @Override
    public Context getContext() {
        return this;
    }
}
