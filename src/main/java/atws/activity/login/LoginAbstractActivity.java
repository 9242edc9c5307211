package atws.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.auth.UserCredentials;
import app.core.AppLog;

import atws.activity.base.BaseActivity;
import atws.app.ClientManager;
import atws.app.LoginSubscription;
import atws.app.R;
import atws.shared.activity.login.LoginView;
import atws.shared.auth.token.TokenRequest;

import com.connection.auth2.LoadedTokenDataList;

/**
 * Base of the login screens: the user name and password fields, the login button and the version
 * line. The entered credentials go through a TokenRequest; the subclass decides what a login with
 * them does.
 */
public abstract class LoginAbstractActivity extends BaseActivity<LoginSubscription> implements LoginView {

    /** Light filter laid over the background while the screen is dimmed. */
    private static final int LIGHT_COLOR_FILTER = 0x80FFFFFF;

    private EditText m_username;
    private EditText m_password;

    protected abstract int contentLayoutId();

    protected abstract void setVersion(CharSequence version);

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(contentLayoutId());
        m_username = (EditText) findViewById(R.id.username);
        m_password = (EditText) findViewById(R.id.password);
        setVersion("8.4.149");
        if (savedInstanceState == null) {
            initUsername();
        }
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPaidLoginClick(view, ClientManager.initAlertService().buildAvailableTokens());
            }
        });
        // the page that the login's opener asks for over it (AutoLogoutManager.launchLogin: the maintenance dialog's Status)
        Intent startIntent = getIntent().getParcelableExtra("atws.activity.login.startIntent");
        if (savedInstanceState == null && startIntent != null) {
            startActivity(startIntent);
        }
    }

    /**
     * Prefills the user name field; empty by default.
     */
    protected void initUsername() {
    }

    protected EditText editUsername() {
        return m_username;
    }

    /**
     * Hands the entered user name and password on to the request, with the request's tokens.
     */
    protected void validateUserCredentials(TokenRequest request) {
        String username = m_username.getText().toString().trim();
        String password = m_password.getText().toString();
        // TokenRequest.finish builds the credentials from the message (login) and the title
        // (password).
        request.setMessage(username);
        request.setTitle(password);
        request.finish(request.getTokens());
    }

    /**
     * Logs in with the entered credentials against the production server.
     */
    @Override
    public void onPaidLoginClick(View anchor, LoadedTokenDataList tokens) {
        validateUserCredentials(new TokenRequest(tokens, getSupportFragmentManager()) {
            @Override
            public void onResult(UserCredentials result) {
                if (!UserCredentials.isNullCredentials(result)) {
                    AppLog.logWithFlag("Login requested for " + result.getDisplayLogin(), true);
                    ClientManager.initAlertService().initFyiSettings().login(result);
                }
            }
        });
    }

    @Override
    public void applyBackgroundColorFilter(boolean enableLightColorFilter) {
        Drawable background = getWindow().getDecorView().getBackground();
        if (background != null) {
            if (enableLightColorFilter) {
                background.setColorFilter(LIGHT_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
            } else {
                background.clearColorFilter();
            }
        }
    }

    @Override
    public boolean isFullAccessLogin() {
        return false;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Drops the entered password.
     */
    protected void clearPassword() {
        if (m_password != null) {
            m_password.setText("");
        }
    }
}
