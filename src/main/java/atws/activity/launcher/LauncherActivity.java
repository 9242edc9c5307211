/*
 * Launcher screen that either hands off at once to StartupActivity or stops on a crash screen.
 * onCreateStable always runs first and binds the views. onCreateNormal then checks for duplicate
 * runs and for an already-instantiated platform, and decides between continuing and showing the
 * Continue button. When initialization failed earlier, or onCreateNormal throws, normal startup is
 * skipped and showThrowable shows the stack trace with copy and email actions. Uploading the log
 * continues to startup on success. On failure it opens a logs dialog, and dismissing that dialog
 * continues only when no init error is recorded.
 */
package atws.activity.launcher;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import app.core.AppLog;

import atws.activity.image.StartupActivity;
import atws.app.ClientManager;
import atws.app.Platform;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.launcher.DemoAutoLoginHelper;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.connection.Providers;
import atws.shared.app.CrashHandler;
import atws.shared.app.LaunchHelper;
import atws.shared.log.LogUploader2;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.UiUtils;

import app.control.Control;

import text.TextTemplates;

/**
 * Application Launcher Activity implementation.
 *
 * It is a pass-through activity used for showing Crash Handling forms.
 */
public class LauncherActivity extends AppCompatActivity {
    /**
     * These four view fields are assigned only in onCreateStable, which onCreate runs before
     * onCreateNormal or showThrowable, since both of those dereference them.
     */
    private View m_continueBtn;
    private TextView m_logTV;
    private View m_copyAndEmailPanel;
    private TextView m_logHintTV;

    // SETTINGS: state flag for onSaveInstanceState
    private static final String CRASH_STAY_ON_ROTATE = "atws.launcher.crash.stay_on_rotate";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Always stores true, so every recreation after a state save (rotation included) finds the
        // flag in onCreateNormal and keeps the Continue button instead of launching startup
        // automatically.
        outState.putBoolean(CRASH_STAY_ON_ROTATE, true);
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the crash form if the app initialization failed or if the normal creation fails.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs even when initialization failed, so the crash layout exists for showThrowable
        // below.
        onCreateStable();
        // A non-null init error means an earlier stage already failed; onCreateNormal is then
        // skipped entirely.
        Throwable initError = TwsApp.getInstance().getInitError();
        if (initError == null) {
            try {
                onCreateNormal(savedInstanceState);
            } catch (Throwable e) {
                initError = e;
                // Recording the error on the app makes UPLOAD_FAILED_TASK treat the failure as
                // critical, and stops its dismiss listener from continuing to startup.
                TwsApp.getInstance().setInitError(e);
                Log.e("aTws", "LauncherActivity.onCreate() error", e);
            }
        }
        if (initError != null) {
            showThrowable(initError);
        }
    }

    /**
     * Stable part of the LauncherActivity.onCreate, executed even when the initialization failed.
     *
     * Any other implementation should be put inside the onCreateNormal.
     */
    private void onCreateStable() {
        // The theme needs settings to exist; a theme failure is only logged, so the layout below
        // is still set.
        if (ApplicationSettings.instance != null) {
            try {
                setTheme(UiUtils.getThemeResId());
            } catch (Throwable e) {
                Log.e("aTws", "Theme setting for LauncherActivity is failed", e);
            }
        }
        setContentView(R.layout.launcher);

        TextView textView = (TextView) findViewById(R.id.crashNoticeTextView);
        textView.setText(TextTemplates.fill(getString(R.string.CRASH_NOTIFICATION), new String[]{"${mobileTws}"}));

        m_continueBtn = findViewById(R.id.continueButton);
        m_continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onContinue();
                // The toast uses the application context, so it still appears after onContinue has
                // finished this activity.
                toast();
            }
        });
        findViewById(R.id.uploadButton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onUploadContinue();
                toast();
            }
        });

        m_copyAndEmailPanel = findViewById(R.id.copyAndEmailPanel);
        m_logHintTV = (TextView) findViewById(R.id.logHintTextView);

        m_logTV = (TextView) findViewById(R.id.logContentTextView);
    }

    /**
     * Reveals the copy/email panel, the email hint and the stack trace. onUploadContinue can also
     * call it with an upload error, which leaves the user on this screen.
     */
    public void showThrowable(final Throwable throwable) {
        m_copyAndEmailPanel.setVisibility(View.VISIBLE);
        findViewById(R.id.copyButton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                copyToClipboard();
            }
        });

        findViewById(R.id.emailButton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                sendViaEmail();
            }
        });

        // replace the company email placeholder in the hint with a clickable email link
        String logHintTemplate = getString(R.string.CRASH_SELECT_LOG);
        CharSequence logHintContent = logHintTemplate;
        String companyEmail = TextTemplates.lookup("${companyEmail}");
        // Example: for the template "Send to ${companyEmail} now", startPos is 8, and the
        // clickable span covers characters 8 up to 8 plus the email length in the substituted
        // text.
        int startPos = (logHintTemplate.indexOf("${companyEmail}"));
        // When the placeholder is absent, the template is shown unchanged as plain text with no
        // link.
        if (startPos > -1) {
            String s = logHintTemplate.substring(0, startPos) + companyEmail +
                       logHintTemplate.substring(startPos + "${companyEmail}".length());
            SpannableString spannable = new SpannableString(s);
            spannable.setSpan(new ClickableSpan() {
                @Override public void onClick(View view) {
                    sendViaEmail();
                }
            }, startPos, startPos + companyEmail.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            logHintContent = spannable;
        }
        m_logHintTV.setText(logHintContent);
        m_logHintTV.setVisibility(View.VISIBLE);

        String throwableString = Log.getStackTraceString(throwable);
        // Prefixed with the same fixed string and blank line that copyToClipboard and the email
        // subject use.
        m_logTV.setText("8.4.149" + "\n\n" + throwableString);
        m_logTV.setVisibility(View.VISIBLE);

        // SETTINGS: crashOnInit check
        try {
            // The checkbox appears only when the setting is already on; toggling it writes the new
            // value straight back to the settings. Any failure here is only logged, so the crash
            // form still shows.
            if (ApplicationSettings.instance != null && ApplicationSettings.instance.isCrashOnInit()) {
                CheckBox checkbox = (CheckBox) findViewById(R.id.simulateCrashOnInit);
                checkbox.setChecked(true);
                checkbox.setVisibility(View.VISIBLE);
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        ApplicationSettings.instance.setCrashOnInit(checked);
                    }
                });
            }
        } catch (Throwable e) {
            Log.e("aTws", "crashOnInit setting for LauncherActivity is failed", e);
        }
    }

    private void onCreateNormal(Bundle savedInstanceState) {
        final Platform instantiatedPlatform = Platform.getInstance();
        BaseTwsPlatform.ApplicationType applicationType = instantiatedPlatform != null ? instantiatedPlatform.getAppType() : null;
        // No saved state means this is the first creation of this activity instance.
        boolean firstStart = savedInstanceState == null;
        boolean startupStarted = StartupActivity.isStarted();
        AppLog.logWithFlag(String.format("LauncherActivity.onCreate() startupStarted=%s; TwsPlatform.instantiated=%s; firstStart=%s",
                startupStarted,
                applicationType != null ? (applicationType == BaseTwsPlatform.ApplicationType.TwsApp ? "by TwsApp" : "by RaltaRa Service") : "NOT",
                firstStart
        ), true);

        UiUtils.lockPortrait(this);

        AppLog.warn("Launcher intent URI: " + getIntent().toURI());

        // A duplicate run saves the auto-login time from its intent and finishes without starting
        // anything else.
        if (DemoAutoLoginHelper.isDuplicateRun(this)) {
            AppLog.logAlert("Duplicate task run detected exiting..");
            DemoAutoLoginHelper.saveDemoAutoLoginTime(getIntent());
            finish();
            return;
        }

        // A first creation that finds the platform already typed as TwsApp finishes without
        // launching. If StartupActivity had already started, the platform restart and the
        // crash-handler restart run first.
        if (firstStart && applicationType != null && applicationType == BaseTwsPlatform.ApplicationType.TwsApp) {
            // The platform was already instantiated by TwsApp: restart the process if startup was already started
            AppLog.debug("first LauncherActivity creating on instantiated TwsPlatform");
            if (startupStarted) {
                AppLog.debug("startup activity was already started - need to restart the process");
                instantiatedPlatform.restart(true);
                CrashHandler.restartIfCrashed(true);
            }
            finish();
            return;
        }

        // The app type is set only after the checks above, so a later first creation sees TwsApp
        // and takes the finish path.
        Providers.setAppType(BaseTwsPlatform.ApplicationType.TwsApp);
        ClientManager.initAlertService();

        if (Control.isDebugBuild()) {
            TwsToolbar twsToolbar = (TwsToolbar) findViewById(R.id.twsToolbar0);
            twsToolbar.setTitleText("IB Probability Lab");
        }

        // False on a first start; true on any recreation, because onSaveInstanceState always
        // writes true.
        boolean stayOnRotate = (savedInstanceState == null)
                ? false
                : savedInstanceState.getBoolean(CRASH_STAY_ON_ROTATE, false);

        // A recent crash or a recreation leaves the user to choose between Continue and Upload;
        // otherwise startup is launched immediately.
        if (CrashHandler.hasRecentCrash() || stayOnRotate) {
            AppLog.warn("Crash report found ! Requesting upload ...");
            m_continueBtn.setVisibility(View.VISIBLE);
        } else {
            AppLog.warn("Starting in regular manner");
            onContinue();
        }
    }

    private void onContinue() {
        // Marks the app initialized, prepares the launch, starts StartupActivity with the demo
        // auto-login extra, and finishes so that Back does not return here.
        TwsApp.getInstance().setInitialized(true);
        LaunchHelper.prepareLaunch(LauncherActivity.this);
        Intent i = new Intent(LauncherActivity.this, StartupActivity.class);
        DemoAutoLoginHelper.addDemoAutoLoginExtra(this, i);
        startActivity(i);
        finish();
    }

    // Logic: continue from the Crash screen with upload request
    private void onUploadContinue() {
        try {
            // The upload reports back through UPLOAD_DONE_TASK or UPLOAD_FAILED_TASK; only an
            // exception thrown by the call itself reaches the catch.
            LogUploader2.uploadAutomatedLog(this, UPLOAD_DONE_TASK, UPLOAD_FAILED_TASK);
        } catch (Throwable e) {
            Log.e("aTws", "Uploader.uploadErrorReport() error", e);
            showThrowable(e);
        }
    }

    // Logic: upload was successful
    private final Runnable UPLOAD_DONE_TASK = new Runnable() {
        @Override public void run() {
            // Success takes the same path as the Continue button.
            onContinue();
        }
    };

    // Logic: upload was failed, so prompt to upload the log manually
    private final Runnable UPLOAD_FAILED_TASK = new Runnable() {
        @Override public void run() {
            // A critical failure (an init error recorded) builds the dialog with the flag false;
            // otherwise with true.
            boolean isCritical = TwsApp.getInstance().getInitError() != null;
            AlertDialog alertDialog = UiUtils.createOpenLogsDialog(LauncherActivity.this, !isCritical);
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface dialogInterface) {
                    // The init error is re-read when the dialog is dismissed; only without one
                    // does startup proceed.
                    if (TwsApp.getInstance().getInitError() == null) {
                        onContinue();
                    }
                }
            });
            alertDialog.show();
        }
    };

    private void copyToClipboard() {
        String clipboardLabel = getString(R.string.CRASH_CLIPBOARD_LABEL);
        String clipboardValue;
        try {
            // Read fresh rather than taken from the screen. If reading fails, the displayed trace
            // plus the read error is copied instead.
            clipboardValue = "8.4.149" + "\n\n" + LogUploader2.readLogcat();
        } catch (Throwable e) {
            Log.e("aTws", "Uploader.getSystemLog() error", e);
            clipboardValue = m_logTV.getText().toString() +
                             "\n\nUploader.getSystemLog() error when tried to get System Log during crash report.\n\n" + Log.getStackTraceString(e);
        }
        ClipData clip = ClipData.newPlainText(clipboardLabel, clipboardValue);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, R.string.CRASH_CLIPBOARD_COPIED, Toast.LENGTH_SHORT).show();
    }


    /**
     * The outer catch only logs, so a failure leaves the screen unchanged with no message to the
     * user.
     */
    private void sendViaEmail() {
        try {
            String addresses = TextTemplates.lookup("${companyEmail}");
            String subject = "Error report on Android " + TextTemplates.lookup("${mobileTws}") + " 8.4.149" +
                             UiUtils.getEmptyString();

            String log;
            try {
                log = LogUploader2.readLogcat();
            } catch (Throwable e) {
                Log.e("aTws", "Uploader.getSystemLog() error", e);
                // Same fallback as copyToClipboard: the on-screen trace followed by the read
                // error.
                log = m_logTV.getText().toString() +
                      "\n\nUploader.getSystemLog() error when tried to get System Log during crash report.\n\n" + Log.getStackTraceString(e);
            }
            UiUtils.sendEmail(LauncherActivity.this, addresses, subject, log, null);
        } catch (Throwable e) {
            Log.e("aTws", "Uploader.sendViaEmail() is failed", e);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, killApp runs, so leaving with Back never reaches
        // onContinue.
        BaseTwsPlatform.killApp();
    }

    private void toast() {
        Toast.makeText(TwsApp.getInstance().getApplicationContext(), atws.app.R.string.UPLOAD_TOAST, Toast.LENGTH_LONG).show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Id 10 gets the uploader's progress dialog; any other id falls back to the default
            // handling.
            case 10:
                return LogUploader2.createProgressDialog(this);
        }
        return super.onCreateDialog(id);
    }

}
