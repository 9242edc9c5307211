/*
 * Collects a user name and password and hands them to a listener. The title string and action
 * label id come from the argument bundle. In streamline mode the user name is pre-filled from the
 * session's account and focus moves to the password field. Each field shows its hint only while it
 * has focus, and both field holders get text listeners once view state has been restored. Login
 * starts from the action button or from the enter key on the password field, and validity results
 * come back through usernameValidity and passwordValidity.
 */
package atws.activity.ibkey.enableuser;

import app.auth.UserCredentials;
import app.user.UserSession;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.activityhelper.ActivityHelper;
import atws.app.ClientManager;
import atws.app.R;
import atws.shared.util.UiUtils;

import com.ib.ibkey.Labeled;

public class IbKeyEnableUserLoginFragment extends IbKeyBaseFragment {
    private OnLoginListener m_listener;
    private View m_content;
    private TextInputLayout m_userNameHolder;
    private TextInputLayout m_passwordHolder;
    private Button m_actionButton;
    private View m_userNameHint;
    private View m_passwordHint;
    /**
     * Keys for the action label resource id and the title string stored by createBundle.
     */
    private static final String ACTION_TEXT = "actionText";
    private static final String TITLE_TEXT = "titleText";

    public void setOnIbKeyEnableUserLoginFragmentListener(OnLoginListener listener) {
        m_listener = listener;
    }

    /**
     * titleText is a finished string, while actionText is a string resource id; both are added to
     * the base bundle that holds the image id.
     */
    public static Bundle createBundle(int imageResId, String titleText, int actionText) {
        Bundle args = createBundle(imageResId);
        args.putString(TITLE_TEXT, titleText);
        args.putInt(ACTION_TEXT, actionText);
        return args;
    }

    @Override protected void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean isStreamline = IbKeyEnableUserActivity.isStreamlineMode(getActivity());
        m_content = inflater.inflate(R.layout.ibkey_enable_user_login_fragment, container, false);
        // Content
        TextView title = (TextView) m_content.findViewById(R.id.titleTextView);
        Bundle arguments = getArguments();
        // A missing title shows as empty text.
        title.setText(arguments.getString(TITLE_TEXT, ""));

        m_userNameHolder = (TextInputLayout) m_content.findViewById(R.id.username_holder);
        m_userNameHint = m_content.findViewById(R.id.username_hint);
        m_passwordHolder = (TextInputLayout) m_content.findViewById(R.id.password_holder);
        m_passwordHint = m_content.findViewById(R.id.password_hint);
        m_actionButton = (Button) m_content.findViewById(R.id.actionButton);

        int actionText = arguments.getInt(ACTION_TEXT, 0);
        // setText with an int treats it as a resource id, so the bundle must carry a valid one; a
        // missing key yields 0.
        m_actionButton.setText(actionText);

        EditText userNameEdit = m_userNameHolder.getEditText();
        boolean setFocus = false;

        // Streamline mode specific.
        if(isStreamline) {
            // If the session or its account is null, pre-filling is skipped: the field stays empty
            // and focus is not moved.
            UserSession session = ClientManager.getInstance().getDatabase();
            if (session != null) {
                UserCredentials account = session.getAccount();
                if (account != null) {
                    // Username field should be pre-populated in streamline activity
                    userNameEdit.setText(account.getUserName());

                    // Focus on the password field if user name is pre-populated
                    setFocus = true;
                }
            }
        }

        // These filters replace any that the layout declares; both filter sets come from the base
        // fragment.
        userNameEdit.setFilters(createUsernameFilter());

        // Show the hints while the fields have focus.
        userNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                UiUtils.setVisibleOrGone(m_userNameHint, hasFocus);
            }
        });

        EditText passwordEdit = m_passwordHolder.getEditText();

        passwordEdit.setFilters(createPasswordFilter());

        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                UiUtils.setVisibleOrGone(m_passwordHint, hasFocus);
            }
        });

        // Enter starts login only while the action button is enabled, which matches what a tap can
        // do.
        ActivityHelper.setEnterKeyListener(getContext(), passwordEdit, new Runnable() {
            @Override public void run() {
                if (m_actionButton.isEnabled()) {
                    startLogin();
                }
            }
        });


        m_actionButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startLogin();
            }
        });

        // Requested after the focus listeners are attached, so the password hint becomes visible
        // straight away.
        if(setFocus) {
            passwordEdit.requestFocus();
        }

        return m_content;
    }

    /**
     * Adding the listeners here, after view state has been restored, means restored field text
     * never passes through them.
     */
    @Override public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        addClearingTextChangedListener(m_userNameHolder);
        addClearingTextChangedListener(m_passwordHolder);
    }

    private void startLogin() {
        // Input that arrives while the fragment is not resumed, or while no listener is set, is
        // dropped.
        if(m_listener != null && isResumed()) {
            String userName = m_userNameHolder.getEditText().getText().toString();
            String password = m_passwordHolder.getEditText().getText().toString();
            m_listener.login(userName, password);
        }
    }

    /**
     * Applies the given validity to the user name holder's error state; passwordValidity does the
     * same for the password holder.
     */
    public void usernameValidity(Labeled validityLabeled) {
        setEditTextErrorState(m_userNameHolder, validityLabeled);
    }

    public void passwordValidity(Labeled validityLabeled) {
        setEditTextErrorState(m_passwordHolder, validityLabeled);
    }

    interface OnLoginListener {
        void login(String username, String password);
    }

    /**
     * Asks for the soft keyboard to be visible when this screen is shown.
     */
    @Override protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    }

}
