/*
 * Finds or creates the watchlist library subscription under a key and configures it from the
 * fragment arguments: the tab source always, and the entry point when the label resolves to one.
 * It also hosts a tab strip that the activity fills; selecting a tab sends that tab's code to the
 * subscription as a header action. The selected tab position is saved when the fragment is
 * re-created and applied once, to the next set of tabs added.
 */
package atws.activity.ccpcloud;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.scanner.WatchlistToCcpStorageMgr;

import java.util.ArrayList;

public class WatchlistLibraryWebAppFragment extends WebDrivenFragment<WatchlistLibraryWebAppSubscription> {

    private TabLayout m_tabs;
    private static final String SELECTED_TAB_KEY = "selectedTab";
    /**
     * Tab index to select on the next addTabs call, or -1 for none.
     */
    private int m_restoreToTab  = -1;

    @Override
    protected WebDrivenSubscription locateOrCreateSubscription(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        @SuppressWarnings("unchecked")
        WebDrivenSubscription<WatchlistLibraryWebAppActivity> sub = (WebDrivenSubscription<WatchlistLibraryWebAppActivity>) locateSubscription(getSubscriptionKey());
        WatchlistLibraryWebAppSubscription watchlistSub;
        // An existing subscription under the key is reused rather than replaced.
        if (sub != null) {
            watchlistSub = (WatchlistLibraryWebAppSubscription) sub;
        } else {
            watchlistSub = subscriptionNewInstance();
        }
        WatchlistToCcpStorageMgr.WatchlistSource watchlistSource = bundle != null ? (WatchlistToCcpStorageMgr.WatchlistSource) bundle.getSerializable("atws.activity.ccp_cloud.watchlist.tab") : null;
        // Called even when the argument is missing; the handler is then set from null.
        watchlistSub.setServiceHandler(watchlistSource);

        // set source if the page was opened from another entry point
        String entryPointLabel = bundle != null ? bundle.getString("atws.activity.newslistactivity.mode") : null;
        WatchlistLibraryWebAppSubscription.EntryPoint entryPoint = WatchlistLibraryWebAppSubscription.EntryPoint.fromLabel(entryPointLabel);
        if (entryPoint != null) {
            watchlistSub.setSource(entryPoint);
        }
        return watchlistSub;
    }

    protected WatchlistLibraryWebAppSubscription subscriptionNewInstance() {
        return new WatchlistLibraryWebAppSubscription(getSubscriptionKey());
    }

    protected BaseSubscription.SubscriptionKey getSubscriptionKey() {
        return SubscriptionManager.watchlistLibraryKey;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateViewGuarded(inflater, container, savedInstanceState);
        m_tabs = (TabLayout) view.findViewById(R.id.tabs);
        m_tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                WatchlistLibraryWebAppSubscription sub = (WatchlistLibraryWebAppSubscription) subscription();
                // Also fires for the tab that addTabs adds as selected, so adding tabs can itself
                // send a header action.
                sub.sendHeaderAction((String) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }});
        if (savedInstanceState != null) {
            // Stays -1 when nothing was saved or when no tab was selected at save time.
            m_restoreToTab = savedInstanceState.getInt(SELECTED_TAB_KEY, -1);
        }
        return view;
    }

    public void removeTabs() {
        m_tabs.removeAllTabs();
        m_tabs.setVisibility(View.GONE);
    }

    public void addTabs(ArrayList<WatchlistLibraryWebAppSubscription.WatchlistEntry> tabs) {
        // More than two tabs scroll; two or fewer share the width.
        m_tabs.setTabMode(tabs.size() > 2 ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
        int i = -1;
        for (WatchlistLibraryWebAppSubscription.WatchlistEntry entry : tabs) {
            i++;
            TabLayout.Tab t = m_tabs.newTab();
            t.setText(entry.getText());
            t.setTag(entry.getCode());
            boolean selected = entry.isSelected();
            if (m_restoreToTab > -1) {
                // A saved index overrides the entries' own flags. For example, with 3 tabs and a
                // saved index of 1, only the second tab is selected, even if the first is flagged.
                selected = m_restoreToTab == i;
            }
            m_tabs.addTab(t, selected);

        }
        // Cleared so later tab sets use their own flags again.
        m_restoreToTab = -1;
        m_tabs.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle savedInstanceState) {
        super.onSaveInstanceGuarded(savedInstanceState);
        // Saved so addTabs can select this position again after re-creation.
        savedInstanceState.putInt(SELECTED_TAB_KEY, m_tabs.getSelectedTabPosition());
    }

    @Override
    protected int getWebDrivenLayout() {
        return R.layout.watchlist_library;
    }
}
