/*
 * Builds the dialogs used around login: connection and reconnect notices, a retry prompt, a
 * progress dialog and a detailed error dialog. The three notice dialogs follow one pattern. Each
 * takes its message from a text template filled with the "${mobileTws}" parameter, sets its
 * buttons and clears its dismiss action.
 */
package atws.shared.activity.login;

import android.app.Activity;
import android.app.ProgressDialog;

import app.core.AppLog;
import app.sso.SsoAction;

import atws.shared.localization.AppResources;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.connection.Providers;
import atws.shared.dialogs.DetailedErrorDialog;
import atws.shared.dialogs.FeatureIntroDialog;
import atws.shared.dialogs.SuppressibleDialog2;
import atws.shared.ui.SafeProgressDialog;
import atws.shared.util.UiUtils;

import text.TextTemplates;

public class LoginDialogs {


    /**
     * Shared by the connection and reconnect dialogs as their logout button action. It registers
     * the TA_MOBILE_READONLY SSO handler with the app facade.
     */
    private static final Runnable logoutAction = new Runnable() {
        @Override
        public void run() {
            Providers.getAppFacade().registerHandler(SsoAction.TA_MOBILE_READONLY);
        }
    };

    public static SuppressibleDialog2 createConnectionDialog(Activity activity) {
        final SuppressibleDialog2 dlg = new SuppressibleDialog2(activity, 47, false, false, null);

        dlg.setMessage(TextTemplates.formatTemplate(TextTemplates.getTemplate(TextTemplates.CONNECTION_MESSAGE),
                new String[]{"${mobileTws}"}));

        // When an account id is known, the user gets Logout plus Cancel. Otherwise only an OK
        // button with no action is shown.
        if (AppLog.isNotEmpty(Providers.getAppFacade().getAccountId())) {
            dlg.setPositiveButton(TextTemplates.getTemplate(TextTemplates.LOGOUT_BUTTON), logoutAction);
            dlg.setNegativeButton(AppResources.getString(StringIds.CANCEL), null);
        } else {
            dlg.setPositiveButton(AppResources.getString(StringIds.OK), null);
        }
        dlg.setDismissAction((Runnable) null);
        return dlg;
    }

    public static SuppressibleDialog2 createReconnectDialog(Activity activity) {
        // Works like createConnectionDialog but adds a title, and uses the reconnect templates.
        final SuppressibleDialog2 dlg = new SuppressibleDialog2(activity, 42, false, false, TextTemplates.getTemplate(TextTemplates.RECONNECT_TITLE));

        dlg.setMessage(TextTemplates.formatTemplate(TextTemplates.getTemplate(TextTemplates.RECONNECT_MESSAGE),
                new String[]{"${mobileTws}"}));

        if (AppLog.isNotEmpty(Providers.getAppFacade().getAccountId())) {
            dlg.setPositiveButton(TextTemplates.getTemplate(TextTemplates.LOGOUT_BUTTON), logoutAction);
            dlg.setNegativeButton(AppResources.getString(StringIds.CANCEL), null);
        } else {
            dlg.setPositiveButton(AppResources.getString(StringIds.OK), null);
        }
        dlg.setDismissAction((Runnable) null);
        return dlg;
    }

    public static SuppressibleDialog2 createRetryDialog(Activity activity, final Runnable retryAction) {
        // Created as a FeatureIntroDialog but returned as its SuppressibleDialog2 base type.
        final SuppressibleDialog2 dialog = new FeatureIntroDialog(activity, 41, false, false, TextTemplates.getTemplate(TextTemplates.RETRY_TITLE));

        dialog.setMessage(TextTemplates.formatTemplate(TextTemplates.getTemplate(TextTemplates.RETRY_MESSAGE),
                new String[]{"${mobileTws}"}));

        dialog.setPositiveButton(TextTemplates.getTemplate(TextTemplates.RETRY_BUTTON), new Runnable() {
            @Override
            public void run() {
                // retryAction is passed to the facade's runOnUi rather than run directly inside
                // the button callback.
                Providers.getAppFacade().runOnUi(retryAction);
            }
        });
        dialog.setNegativeButton(TextTemplates.getTemplate(TextTemplates.CANCEL_BUTTON), null);
        dialog.setDismissAction((Runnable) null);
        return dialog;
    }

    public static ProgressDialog createProgressDialog(Activity activity) {
        final ProgressDialog dialog = new SafeProgressDialog(activity);

        dialog.setMessage(TextTemplates.getTemplate(TextTemplates.PROGRESS_MESSAGE));
        // Shows a horizontal bar with progress fixed at 50, set before the dialog is shown.
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(50);
        return dialog;
    }

    public static DetailedErrorDialog createDetailedErrorDialog(Activity activity) {
        // The error details stored in the facade preferences are passed to the callback dialog.
        return UiUtils.createCallbackDialog(activity, 46, Providers.getAppFacade().getPreferences().getErrorDetails());
    }
}
