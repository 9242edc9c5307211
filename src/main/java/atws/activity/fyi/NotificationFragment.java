/*
 * Hosts a tabbed pager of notification pages and serves as the provider the pager adapter asks to
 * build each page. The factory methods create the FYI, bulletin and push child fragments from the
 * activity intent's extras and keep references to them. Those references let incoming FYI data,
 * tab selection and subscription lookup reach the right child. View setup wires the tabs to the
 * pager, shows the toolbar's configure control only on the FYI tab, and opens the tab named in the
 * arguments. After recreation it recovers the children that the child fragment manager holds.
 */
package atws.activity.fyi;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core.AppLog;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.activity.base.ActivityHost;
import atws.activity.bulletin.BulletinDetailsFragment;
import atws.activity.raltara.TwsPushFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.bulletin.BulletinListener;
import atws.shared.fyi.NotificationPagerAdapter;
import atws.shared.fyi.FyiFragmentHost;
import atws.shared.fyi.FyiFragmentProvider;
import atws.shared.fyi.NotificationMode;
import atws.shared.util.UiUtils;

import java.util.List;

import app.control.Control;

public class NotificationFragment extends BaseFragment implements FyiFragmentProvider {
    /**
     * Host for FYI notifications data.
     */
    private FyiFragmentHost m_fyiProvider;

    /**
     * Taken from the activity in onCreateGuarded. All three factories read its extras, so they
     * must run after that.
     */
    private Intent m_intent;
    private ViewPager m_pager;
    private TabLayout m_tabs;
    private NotificationPagerAdapter m_adapter;
    private BulletinListener m_bulletinViewer;
    private View m_configure;

    /**
     * Cached so the push page is built once per fragment instance. The restore loop in
     * onCreateViewGuarded can replace it with the restored child.
     */
    private TwsPushFragment m_twsPushFragment;

    @Override
    public ActivityHost fyiFragment() {
        Intent intent = m_intent;
        // Each call builds a new FyiFragment and makes it the target of fyiUpdateArrived and
        // getSubscription.
        FyiFragment fyiFragment = new FyiFragment();
        Bundle b = intent.getExtras();
        fyiFragment.setArguments(b);
        m_fyiProvider = fyiFragment;
        return fyiFragment;
    }

    @Override
    public ActivityHost bulletinFragment() {
        BulletinDetailsFragment bulletinViewer = new BulletinDetailsFragment();
        bulletinViewer.setArguments(m_intent.getExtras());
        // The page starts marked on screen only if the bulletin tab is selected when it is built;
        // later changes come from the page listener. This reads m_tabs and m_adapter, so it needs
        // the view to be created first.
        bulletinViewer.onScreen(m_tabs.getSelectedTabPosition() == m_adapter.getIndexByNotificationMode(NotificationMode.BULLETIN));
        m_bulletinViewer = bulletinViewer;
        return bulletinViewer;
    }

    @Override
    public ActivityHost twsPushFragment() {
        // Unlike the other two factories, later calls return the cached instance.
        if (m_twsPushFragment == null) {
            TwsPushFragment f = new TwsPushFragment();
            f.setArguments(m_intent.getExtras());
            m_twsPushFragment = f;
        }
        return m_twsPushFragment;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        m_intent = getActivity().getIntent();
    }

    /**
     * Create compound fragment with tabbed FYI/Bulletin items.
     */
    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_center, container, false);

        // find components
        m_pager = (ViewPager) view.findViewById(R.id.viewpager);
        m_tabs = (TabLayout) view.findViewById(R.id.tabs);

        m_adapter = new NotificationPagerAdapter(this, getChildFragmentManager());
        m_pager.setAdapter(m_adapter);
        m_tabs.setupWithViewPager(m_pager);
        // The configure control lives in the host activity's toolbar. If the activity is not a
        // BaseActivity or has no toolbar, the field stays null and the page listener skips it.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            BaseActivity ba = (BaseActivity) getActivity();
            final View twsToolbar = ba.getTwsToolbar();
            if (twsToolbar != null) {
                m_configure = twsToolbar.findViewById(R.id.configure);
            }
        }
        m_pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(m_tabs));
        m_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Tells the bulletin page whether it is now visible and shows the configure
                // control only on the FYI page. For example, with FYI at index 0 and bulletin at
                // index 1, selecting 1 marks the bulletin on screen and hides configure.
                if (m_bulletinViewer != null) {
                    int idx = m_adapter.getIndexByNotificationMode(NotificationMode.BULLETIN);
                    m_bulletinViewer.onScreen(position == idx);
                }
                if (m_configure != null) {
                    int idx = m_adapter.getIndexByNotificationMode(NotificationMode.FYI);
                    UiUtils.setVisibleOrGone(m_configure, position == idx);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // getArguments is dereferenced directly, so the fragment needs an arguments bundle. With
        // no mode given the FYI tab is opened. An index of -1 means the adapter has no page for
        // that mode, which is logged and leaves the current item as it is.
        Bundle b = getArguments();
        NotificationMode selectedMode = (NotificationMode) b.getSerializable("atws.fyi.notification_mode");
        int selectedTabIndex = m_adapter.getIndexByNotificationMode(selectedMode != null ? selectedMode : NotificationMode.FYI);
        if (selectedTabIndex != -1) {
            m_pager.setCurrentItem(selectedTabIndex);
        } else {
            AppLog.logAlert(String.format("NotificationFragment: Failed to select %s", selectedMode));
        }

        // After recreation the field references start empty, so they are rebuilt from the child
        // fragment manager's fragments. Each fragment is matched by type in this order, and the
        // first matching branch wins.
        if (savedInstanceState != null) {
            final List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (Control.isAuthenticating()) {
                AppLog.warn(" fragments: " + fragments);
            }
            if (fragments != null) {
                for (Fragment f : fragments) {
                    if (f instanceof FyiFragmentHost) {
                        m_fyiProvider = (FyiFragmentHost) f;
                    } else if (f instanceof BulletinListener) {
                        m_bulletinViewer = (BulletinListener) f;
                    } else if (f instanceof TwsPushFragment) {
                        m_twsPushFragment = (TwsPushFragment) f;
                    } else {
                        AppLog.logAlert("NotificationFragment: unknow fragment type" + f);
                    }
                }
            }
        }

        return view;
    }

    /**
     * Does nothing before the view has been built. When the fragment is not resumed it only logs;
     * otherwise it rewrites every tab title from the adapter on the UI thread.
     */
    public void updateTabs() {
        if (m_tabs == null) {
            return;
        }
        if (isResumed()) {
            //noinspection ConstantConditions
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < m_tabs.getTabCount(); i++) {
                        CharSequence pageTitle = m_adapter.getPageTitle(i);
                        m_tabs.getTabAt(i).setText(pageTitle);
                    }
                }
            });
        } else {
            AppLog.debug("Update tabs ignored since fragment already detached from activity");
        }
    }

    public void fyiUpdateArrived(Bundle fyiData) {
        // The update goes to the FYI page only if one has been created or restored. The tab titles
        // are refreshed in either case.
        if (m_fyiProvider != null) {
            m_fyiProvider.updateArrived(fyiData);
        }
        updateTabs();
    }

    /**
     * Returns the subscription of the FYI provider when present, otherwise the default one.
     *
     * @return subscription wrapper
     */
    @Override
    public BaseSubscription<?> getSubscription() {
        return m_fyiProvider != null ? m_fyiProvider.getSubscription() : super.getSubscription();
    }
}
