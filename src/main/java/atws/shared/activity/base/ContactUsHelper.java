package atws.shared.activity.base;

import android.app.Activity;

import app.core.AppLog;

import atws.shared.util.ExternalUrls;

/**
 * Takes the user of a screen to the contact page. The user last logged in is kept, as the one the
 * page is opened for.
 */
public class ContactUsHelper {

    private final ActivityStateBinder<?> m_binder;
    private String m_lastLoginUser;

    public ContactUsHelper(ActivityStateBinder<?> binder) {
        m_binder = binder;
    }

    public void setLastLoginUser(String lastLoginUser) {
        m_lastLoginUser = lastLoginUser;
    }

    /**
     * Opens the given contact page, or the default one when none is given.
     */
    public void contactUs(String url) {
        Activity activity = m_binder.getActivity();
        if (activity != null) {
            new ContactUsTask(activity, AppLog.isNotEmpty(url) ? url : ExternalUrls.getContactUrl()).run();
        }
    }

    public void contactUsDefault() {
        contactUs(null);
    }
}
