package atws.activity.login;

import android.widget.TextView;

import atws.app.R;
import atws.shared.persistent.ApplicationSettings;

/**
 * The login screen: the user enters user name and password and logs in to the production
 * server.
 */
public class LoginActivity extends LoginAbstractActivity {

    @Override
    protected int contentLayoutId() {
        return R.layout.login;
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
}
