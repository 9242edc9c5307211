/*
 * Hands a URL to whichever application resolves its intent. When none does, the failure text and
 * the URL go into a bundle passed to the activity's showDialog. createErrorDialog later rebuilds
 * the dialog from that same bundle, so the keys and the dialog id must agree on both sides.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import app.core.SsoError;

import atws.shared.dialogs.DetailedErrorDialog;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

/**
 * Opens the contact page for the user; when no application can show it, dialog 135 tells so,
 * with the page's address as the details.
 */
public class ContactUsTask {

    /**
     * Bundle keys written by run and read back by createErrorDialog; renaming one side alone loses
     * that value in the dialog.
     */
    private static final String ERROR_MESSAGE = "contact_us_error";
    private static final String URL = "contact_us_url";

    private final Activity m_activity;
    private final String m_url;

    public ContactUsTask(Activity activity, String url) {
        m_activity = activity;
        m_url = url;
    }

    public void run() {
        Intent intent = UiUtils.createUrlIntent(m_url);
        if (UiUtils.canResolveIntent(intent)) {
            m_activity.startActivity(intent);
        } else {
            Bundle data = new Bundle();
            data.putString(ERROR_MESSAGE, AppResources.getString(AppResources.StringIds.URL_OPEN_FAILED));
            data.putString(URL, m_url);
            m_activity.showDialog(135, data);
        }
    }

    public static Dialog createErrorDialog(Activity activity, Bundle data) {
        // A missing message falls back to an empty string, while the URL is passed on as read,
        // possibly null.
        return new DetailedErrorDialog(activity, 135, new SsoError(data.getString(ERROR_MESSAGE, ""), data.getString(URL)));
    }
}
