/*
 * Collects a demo email, optionally a password and its confirmation, and a yes/no email consent,
 * validates them and hands LoginCredentials to the host before dismissing. The dialog mode picks
 * which views show: SAVED_USER shows the stored demo account with a change button, while the other
 * modes follow the login type read from the bundle. init reads the bundle, loadState reads the
 * stored account and picks the mode, and updateViews redraws. show must run before the buttons get
 * their text and listeners, because the dialog creates them only then.
 */
package atws.shared.activity.login;

import app.auth.LoginCredentials;
import app.core.AppLog;
import atws.shared.R;
import atws.shared.app.SafeAlertDialog;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.util.UiUtils;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Dialog to enter email/password.
 */
public class DemoLoginDialog extends SafeAlertDialog {

    /**
     * Login type asked for by the caller; each maps to the dialog mode used when no stored account
     * is shown.
     */
    public enum DemoLoginType {
        EMAIL_ONLY(DemoLoginMode.ADD_NEW_EMAIL_ONLY), EMAIL_AND_PWD(DemoLoginMode.PWD_LOGIN), EMAIL_AND_PWD_CONFIRM(DemoLoginMode.CONFIRM_PWD);

        final DemoLoginMode mode;

        DemoLoginMode getMode() {
            return mode;
        }

        DemoLoginType(DemoLoginMode mode) {
            this.mode = mode;
        }
    }

    /**
     * Login dialog operation mode
     */
    private enum DemoLoginMode {
        /**
         * SAVED_USER is the only mode that hides the email field; ordinals go into the saved
         * state, so reordering changes restored modes.
         */
        SAVED_USER, ADD_NEW_EMAIL_ONLY, PWD_LOGIN, CONFIRM_PWD;

        boolean isEmailVisible() {
            return this != SAVED_USER;
        }

        boolean needsPassword() {
            return this == PWD_LOGIN || this == CONFIRM_PWD;
        }
    }

    /**
     * True when the bundle supplied an email; the email field is then disabled and the title and
     * subtitle hidden.
     */
    private boolean hasFixedEmail = false;

    private final LoginDialogHost host;
    private final TextView title;
    private final TextView subtitle;
    private final EditText emailField;
    private final TextView gdprInfoText;
    private final TextView savedMailView;

    private final Button changeButton;
    private final EditText passwordField;
    private final EditText confirmPasswordField;
    private final CheckBox rememberMe;
    private final View passwordContainer;
    private final RadioGroup gdprButtons;

    private LoginCredentials savedUser;
    /**
     * True after a check found the consent unanswered; it colours the consent text red and
     * survives a state restore.
     */
    private boolean gdprAlert = false;
    private final int redColor;
    private final int secondaryTextColor;

    /**
     * Starts as SAVED_USER and is replaced by the login type's mode when no stored account exists
     * or the change button is used.
     */
    private DemoLoginMode mode = DemoLoginMode.SAVED_USER;
    private DemoLoginType loginType;

    /**
     * Field initializers run after the super constructor, so the context is already available
     * here.
     */
    private final int textColor = UiUtils.resolveThemeColor(getContext(), android.R.attr.textColor);

    public DemoLoginDialog(LoginDialogHost host, Bundle bundle) {
        super(host.getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.demo_mail_popup_content, null);
        setView(dialogView);
        View customTitle = LayoutInflater.from(getContext()).inflate(R.layout.app_compat_dialog_title, null);
        setCustomTitle(customTitle);
        title = customTitle.findViewById(R.id.title);
        subtitle = customTitle.findViewById(R.id.subtitle);

        this.host = host;
        redColor = UiUtils.resolveThemeColor(getContext(), R.attr.common_red_100);
        secondaryTextColor = UiUtils.resolveThemeColor(getContext(), R.attr.secondary_text);

        emailField = dialogView.findViewById(R.id.mail);
        savedMailView = dialogView.findViewById(R.id.saved_mail);
        changeButton = dialogView.findViewById(R.id.change_button);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Change: clears both email views, forgets the stored demo account, resets the
                // consent, and switches to the login type's mode.
                emailField.setText("");
                savedMailView.setText("");
                SharedPersistentStorage.getInstance().saveDemoAccount(null);
                resetForm();
                mode = getLoginMode();
                refreshMode();
            }
        });
        passwordContainer = dialogView.findViewById(R.id.demo_pwd_view);
        passwordField = dialogView.findViewById(R.id.password);

        confirmPasswordField = dialogView.findViewById(R.id.confirm_password);

        rememberMe = dialogView.findViewById(R.id.remember_me);
        rememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Persists the remember choice on each toggle.
                ApplicationSettings.instance.setStoreDemoPwd(rememberMe.isChecked());
            }
        });
        // The listener is attached first, so if this call changes the state it also writes the
        // stored value back.
        rememberMe.setChecked(ApplicationSettings.instance.isStoreDemoPwd());

        gdprInfoText = dialogView.findViewById(R.id.gdpr_info_text);
        gdprButtons = dialogView.findViewById(R.id.gdpr_email_buttons);

        // Enter submits only from the last field the login type shows: email for EMAIL_ONLY,
        // password for EMAIL_AND_PWD, confirmation for EMAIL_AND_PWD_CONFIRM.
        UiUtils.setEnterKeyListener(host.getContext(), emailField, new Runnable() {
            @Override
            public void run() {
                if (loginType == DemoLoginType.EMAIL_ONLY) {
                    onSubmitClicked();
                }
            }
        });
        UiUtils.setEnterKeyListener(host.getContext(), passwordField, new Runnable() {
            @Override
            public void run() {
                if (loginType == DemoLoginType.EMAIL_AND_PWD) {
                    onSubmitClicked();
                }
            }
        });
        UiUtils.setEnterKeyListener(host.getContext(), confirmPasswordField, new Runnable() {
            @Override
            public void run() {
                if (loginType == DemoLoginType.EMAIL_AND_PWD_CONFIRM) {
                    onSubmitClicked();
                }
            }
        });

        gdprButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Called for its side effect of recolouring the consent text.
                isGdprAnswered();
            }
        });

        // Buttons are declared with placeholder text and no listener so the dialog creates them;
        // updateViews sets their real text and click listeners after show.
        final DialogInterface.OnClickListener stubListener = null;
        setButton(DialogInterface.BUTTON_POSITIVE, " ", stubListener);
        setButton(DialogInterface.BUTTON_NEGATIVE, " ", stubListener);
        init(bundle);
    }

    public void init(Bundle bundle) {
        if (bundle != null) {
            // The bundle must carry a known login type name, or valueOf throws; loginType has to
            // be set before getLoginMode is used.
            loginType = DemoLoginType.valueOf(bundle.getString("atws.demo.user.email.login.type"));
            String fixedEmail = bundle.getString("atws.demo.user.email");
            if (fixedEmail != null) {
                hasFixedEmail = true;
                mode = getLoginMode();
                title.setVisibility(View.GONE);
                subtitle.setVisibility(View.GONE);
            } else {
                hasFixedEmail = false;
                mode = DemoLoginMode.SAVED_USER;
                title.setVisibility(View.VISIBLE);
                subtitle.setVisibility(View.VISIBLE);
            }
            emailField.setText(fixedEmail == null ? "" : fixedEmail);
            savedMailView.setText("");
            passwordField.setText("");
        }
        // Runs for a null bundle too, keeping the earlier login type and email text.
        loadState();
        resetForm();
    }

    private int getDialogWidth() {
        // Example: a 1000 px wide screen gives 980, which is then capped by the maximum dimension,
        // so a 600 px maximum yields 600.
        int dialogWidth = (int) (UiUtils.getScreenWidth(getContext()) * 0.98);
        int maxWidth = AppResources.getDimensionPixels(R.dimen.max_demo_mail_popup_width);
        return Math.min(dialogWidth, maxWidth);
    }

    @Override
    public void show() {
        Window window = getWindow();
        WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
        // Attributes are copied and changed before super.show, so the dialog opens at the bottom
        // right with the computed width and slide animation.
        wl.copyFrom(window.getAttributes());
        wl.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        wl.width = getDialogWidth();
        wl.windowAnimations = R.style.SlideFromBottomAnimation;
        window.setAttributes(wl);
        super.show();
        // Listeners are installed only now because the buttons exist only after show.
        updateViews(true);
    }

    private void loadState() {
        savedUser = SharedPersistentStorage.getInstance().getDemoAccount();
        if (savedUser == null) {
            // With a stored account the current mode is kept, so SAVED_USER stays unless changed;
            // without one the login type's mode is used.
            mode = getLoginMode();
        }
        refreshMode();
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        bundle.putInt("ADD_USER_MODE", mode.ordinal());
        bundle.putBoolean("GDPR_ALERT", gdprAlert);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // -1 marks a bundle with no stored mode; otherwise the ordinal indexes back into the
            // enum.
            int add_user = savedInstanceState.getInt("ADD_USER_MODE", -1);
            if (add_user != -1) {
                mode = DemoLoginMode.values()[add_user];
                refreshMode();
            }
            gdprAlert = savedInstanceState.getBoolean("GDPR_ALERT");
            gdprInfoText.setTextColor(gdprAlert ? redColor : secondaryTextColor);
        }
    }

    private void onSubmitClicked() {
        submit();
        // loadState runs even when validation failed, re-reading the stored account and redrawing
        // the views.
        loadState();
    }

    private void submit() {
        // The email comes from the visible source: the editable field, or the stored address in
        // SAVED_USER mode.
        final String mail = (mode.isEmailVisible() ? emailField.getText().toString() : savedMailView.getText().toString()).trim();
        // The password is read only when the login type needs one and stays null otherwise; the
        // confirmation only for EMAIL_AND_PWD_CONFIRM.
        final String password = loginType.getMode().needsPassword() ? passwordField.getText().toString().trim() : null;
        final String confirmPassword = loginType == DemoLoginType.EMAIL_AND_PWD_CONFIRM ? confirmPasswordField.getText().toString().trim() : null;
        // Checks run in order and the first failure shows a toast and returns, leaving the dialog
        // open: empty email, invalid email, missing password, mismatched confirmation, unanswered
        // consent.
        if (AppLog.isEmpty(mail)) {
            Toast.makeText(host.getContext(), R.string.PLEASE_ENTER_MAIL, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!LoginActLogic.isValidEmail(mail)) {
            Toast.makeText(host.getContext(), R.string.PLEASE_ENTER_VALID_MAIL, Toast.LENGTH_SHORT).show();
            return;
        }

        // The password rule follows the login type, not the shown mode.
        if (AppLog.isEmpty(password) && getLoginMode().needsPassword()) {
            Toast.makeText(host.getContext(), R.string.ENTER_PASSWORD, Toast.LENGTH_SHORT).show();
            return;
        }

        // The confirmation is checked whenever the login type asks for one.
        if (confirmPassword != null && !AppLog.isEqual(confirmPassword, password)) {
            Toast.makeText(host.getContext(), R.string.PASSWORD_DOES_NOT_MATCH_CONFIRM_PASSWORD, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isGdprAnswered()) {
            Toast.makeText(getContext(), R.string.PLEASE_SELECT_YES_OR_NO, Toast.LENGTH_SHORT).show();
            return;
        }
        // Consent is true for allow and false for deny; it is not null here because the answer was
        // just checked.
        final LoginCredentials userPwd = new LoginCredentials(mail, password, getGdprChoice());
        host.onLogin(userPwd);
        dismiss();
    }

    private DemoLoginMode getLoginMode() {
        return loginType.getMode();
    }

    private void onCancel() {
        dismiss();
    }

    private void refreshMode() {
        updateViews(false);
    }

    /**
     * @param tuneViews if true, installs the button click listeners
     */
    private void updateViews(boolean tuneViews) {
        boolean shouldShowEmail = mode.isEmailVisible();
        if (shouldShowEmail) {
            // ADD_NEW_EMAIL_ONLY hides the password block; only CONFIRM_PWD shows the confirmation
            // field.
            passwordContainer.setVisibility(mode == DemoLoginMode.ADD_NEW_EMAIL_ONLY ? View.GONE : View.VISIBLE);
            confirmPasswordField.setVisibility(mode == DemoLoginMode.CONFIRM_PWD ? View.VISIBLE : View.GONE);
            // Focus moves down only to a visible field; -1 leaves no explicit next view.
            emailField.setNextFocusDownId(passwordField.getVisibility() == View.VISIBLE ? passwordField.getId() : -1);
            passwordField.setNextFocusDownId(confirmPasswordField.getVisibility() == View.VISIBLE ? confirmPasswordField.getId() : -1);

            rememberMe.setVisibility(View.VISIBLE);
            rememberMe.setChecked(ApplicationSettings.instance.isStoreDemoPwd());

            // The email cannot be edited while confirming a password or when it came fixed from
            // the bundle.
            emailField.setEnabled(mode != DemoLoginMode.CONFIRM_PWD && !hasFixedEmail);
        } else {
            passwordContainer.setVisibility(View.GONE);
            confirmPasswordField.setVisibility(View.GONE);
            rememberMe.setVisibility(View.GONE);
        }

        UiUtils.setVisibleOrGone(emailField, shouldShowEmail);
        UiUtils.setVisibleOrGone(savedMailView, !shouldShowEmail);
        UiUtils.setVisibleOrGone(changeButton, !shouldShowEmail);

        if (!shouldShowEmail) {
            // Hides the keyboard, since no editable email remains.
            UiUtils.hideSoftInput(host.getContext(), emailField.getWindowToken());
        }

        // Before show these lookups can return null, hence the null checks below; the tuneViews
        // path runs only from show.
        Button positiveButton = getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = getButton(DialogInterface.BUTTON_NEGATIVE);

        if (tuneViews) {
            // Setting the buttons' own click listeners replaces the dialog's dismiss-on-click, so
            // a failed submit keeps it open.
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCancel();
                }
            });
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSubmitClicked();
                }
            });
        }

        if (negativeButton != null) {
            negativeButton.setTextColor(textColor);
            negativeButton.setText(AppResources.getString(R.string.CANCEL));
            negativeButton.invalidate();
        }

        if (positiveButton != null) {
            positiveButton.setText(AppResources.getString(R.string.TRY_DEMO));
            positiveButton.invalidate();
        }

        String titleText;
        String subtitleText;
        if (shouldShowEmail) {
            titleText = AppResources.getString(R.string.ENTER_EMAIL);
            subtitleText = AppResources.getString(R.string.ENTER_YOUR_EMAIL_DEMO_HINT);
            // ADD_NEW_EMAIL_ONLY keeps the default email title and hint.
            if (mode == DemoLoginMode.CONFIRM_PWD) {
                titleText = AppResources.getString(R.string.CONFIRM_PASSWORD);
                subtitleText = AppResources.getString(R.string.CONFIRM_DEMO_PASSWORD_HINT);
            } else if (mode == DemoLoginMode.PWD_LOGIN) {
                titleText = AppResources.getString(R.string.ENTER_EMAIL_AND_PASSWORD);
                subtitleText = AppResources.getString(R.string.ENTER_YOUR_EMAIL_AND_PWD_DEMO_HINT);
            }

        } else {
            titleText = AppResources.getString(R.string.RETURN_TO_THE_DEMO);
            subtitleText = "";
            // Shows the stored login and preselects the consent from its paper flag; savedUser
            // must be non-null in this mode.
            savedMailView.setText(savedUser.getLogin());
            gdprButtons.check(savedUser.isPaper() ? R.id.gdpr_email_allow : R.id.gdpr_email_deny);
        }

        title.setText(titleText);
        subtitle.setText(subtitleText);
        // The subtitle is hidden when empty, as in SAVED_USER, or when the email is fixed.
        subtitle.setVisibility(!AppLog.isNotEmpty(subtitleText) || hasFixedEmail ? View.GONE : View.VISIBLE);
    }

    private void resetForm() {
        // Clearing the group fires its listener, which marks the consent unanswered and red; the
        // flag and colour are reset afterwards to undo that.
        gdprButtons.clearCheck();
        gdprAlert = false;
        gdprInfoText.setTextColor(gdprAlert ? redColor : secondaryTextColor);
    }

    private Boolean getGdprChoice() {
        // Example: allow checked gives true, deny gives false, neither gives null.
        return isGdprAnswered() ? gdprButtons.getCheckedRadioButtonId() == R.id.gdpr_email_allow : null;
    }

    private boolean isGdprAnswered() {
        // Only the two consent buttons count; any other id, including -1 for none checked, is
        // unanswered and turns the text red.
        boolean res = gdprButtons.getCheckedRadioButtonId() == R.id.gdpr_email_allow || gdprButtons.getCheckedRadioButtonId() == R.id.gdpr_email_deny;
        gdprAlert = !res;
        gdprInfoText.setTextColor(gdprAlert ? redColor : secondaryTextColor);
        return res;
    }
}
