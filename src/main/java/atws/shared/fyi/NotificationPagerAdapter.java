/*
 * Feeds the notification pager with one tab per NotificationMode. The FYI and bulletin tabs are
 * always present, and the TWS_PUSH tab is added only when the stopAuth().getAllocationHolder()
 * check in the constructor is true. Each tab entry builds its fragment from the
 * FyiFragmentProvider and builds its title from a live count, read whenever the pager asks for it.
 * Tab order is fixed when the adapter is constructed.
 */
package atws.shared.fyi;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import atws.shared.localization.AppResources;
import atws.shared.app.AppCallbacks;
import atws.shared.connection.Providers;
import atws.shared.raltara.subscription.PushManager;
import app.control.Control;
import app.core.AppLog;
import text.TextTemplates;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter for the FYI, bulletin and push notification tabs.
 */
public class NotificationPagerAdapter extends FragmentPagerAdapter {

    //ex: ' FYI (12)'
    private static final String TITLE_PATTERN = " %s (%s)";
    /**
     * Looked up once when the class is initialised, not on each title request.
     */
    private static final String FYI_TITLE = AppResources.getString(AppResources.StringIds.FYIS);
    private static final String BULLETIN_TITLE = AppResources.getString(AppResources.StringIds.BULLETINS_);

    /**
     * List order is tab order, and pager positions index straight into this list.
     */
    private final List<TabProvider> m_fragmentProviders = new ArrayList<TabProvider>();
    private final FyiFragmentProvider m_provider;
    private final AppCallbacks m_loginSubscription;

    public NotificationPagerAdapter(FyiFragmentProvider provider, FragmentManager fm) {
        super(fm);

        m_provider = provider;
        // The app settings are used here only to reach the bulletin handler for the unread count.
        m_loginSubscription = Providers.getAppFacade().getSettings();
        m_fragmentProviders.add(new TabProvider(NotificationMode.FYI));
        m_fragmentProviders.add(new TabProvider(NotificationMode.BULLETIN));
        if (Control.getInstance().stopAuth().getAllocationHolder()) {
            m_fragmentProviders.add(new TabProvider(NotificationMode.TWS_PUSH));
        }
    }

    /**
     * Returns the tab position for the mode, or -1 when that tab was never added, for example
     * TWS_PUSH when the allocation check was false.
     */
    public int getIndexByNotificationMode(NotificationMode mode) {
        for (int i = 0; i < m_fragmentProviders.size(); i++) {
            if (m_fragmentProviders.get(i).mode == mode) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return m_fragmentProviders.size();
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    @Override
    public Fragment getItem(int position) {
        // A new fragment is requested from the provider on each call; FragmentPagerAdapter calls
        // this only when it holds no fragment for the position yet.
        return m_fragmentProviders.get(position).createFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return m_fragmentProviders.get(position).getTitle();
    }

    private class TabProvider {
        private final NotificationMode mode;

        TabProvider(NotificationMode mode) {
            this.mode = mode;
        }

        private String getTitle() {
            String title = null;
            if (mode == NotificationMode.FYI) {
                // The FYI count is inserted as the badge's display text, not as a number.
                title = String.format(TITLE_PATTERN, FYI_TITLE, FyiBadge.getInstance().getDisplayText());
            } else if (mode == NotificationMode.BULLETIN) {
                int unread = 0;
                // When no settings object is present, the bulletin count shows as 0.
                if (m_loginSubscription != null) {
                    // getBulletinHandler() is used without a null check here.
                    unread = m_loginSubscription.getBulletinHandler().countUnread();
                }
                title = String.format(TITLE_PATTERN, BULLETIN_TITLE, unread);
            } else if (mode == NotificationMode.TWS_PUSH) {
                // Uses the rendered ${companyName} template as the label and PushManager's active
                // count as the number.
                title = String.format(TITLE_PATTERN, TextTemplates.render("${companyName}"), PushManager.getInstance().countActive());
            }
            // Null for a mode outside the three handled here.
            return title;
        }

        private Fragment createFragment() {
            Fragment result = null;
            if (mode == NotificationMode.FYI) {
                result = m_provider.fyiFragment().getFragment();
            } else if (mode == NotificationMode.BULLETIN) {
                result = m_provider.bulletinFragment().getFragment();
            } else if (mode == NotificationMode.TWS_PUSH) {
                result = m_provider.twsPushFragment().getFragment();
            } else {
                // An unhandled mode logs an alert and yields a null fragment.
                AppLog.logAlert(String.format("NotificationPagerAdapter: unknown Tab '%s'.", mode));
            }
            return result;
        }
    }
}
