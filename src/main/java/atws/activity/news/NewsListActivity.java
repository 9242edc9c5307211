/*
 * Hosts a NewsListFragment that receives the intent extras as its arguments and shows either the
 * general news list or the list for a contract record named by a server id. Whether that record is
 * found decides navigation: without it the nav menu button works as the navigation menu, with it
 * the button acts as back. The toolbar title and icon follow the title extra instead, defaulting
 * to the portfolio news string and a hamburger icon.
 */
package atws.activity.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.core.AppLog;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.ActivityHost;
import atws.activity.base.NavigationRoot;
import atws.activity.base.ActivityMarker;
import atws.activity.base.Describable;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.activityhelper.RootActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.base.ContentHost;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.news.BaseNewsFragment;
import atws.shared.localization.AppResources;
import atws.shared.ui.TwsToolbar;

import java.util.ArrayList;
import java.util.List;

import app.control.ContractRecord;

/**
 * News list activity.
 */
public class NewsListActivity extends BaseSingleFragmentActivity<NewsListLogic> implements NavigationRoot, ActivityMarker, Describable, ContentHost, PageConfigHost {

    private ContractRecord m_record;

    @Override
    protected BaseSubscription getSubscription() {
        // The subscription belongs to the fragment, so it is null while no fragment exists.
        return fragment() != null ? fragment().getSubscription() : null;
    }

    @Override
    public SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.newsListKey;
    }

    /**
     * The mode is stored by enum name because NewsListFragment parses it with valueOf, and newsId
     * is the record server id passed to locateRecordByServerId. A non-empty title also switches
     * the toolbar to a back button.
     */
    public static Intent startIntent(Context context, BaseNewsFragment.NewsType newsType, String newsId, CharSequence title) {
        Intent intent = new Intent();
        intent.putExtra("atws.activity.newslistactivity.mode", newsType.name());
        intent.putExtra("atws.activity.news.record.server.id", newsId);
        intent.putExtra("atws.activity.title", title);
        intent.setClass(context, NewsListActivity.class);
        return intent;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        // The record found here, or null, decides isNavigationRoot.
        m_record = NewsListFragment.locateRecordByServerId(extras);
        setTwsToolbar();
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_3dot;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected boolean supportsMaxWidth() {
        return false;
    }

    @Override
    protected boolean enableTradeLaunchpad() {
        return true;
    }

    @Override
    protected ActivityHost createFragment() {
        NewsListFragment instance = new NewsListFragment();
        // The fragment shares the activity's extras, so both read the mode, record id and title
        // under the same keys.
        instance.setArguments(getIntent().getExtras());
        return instance;
    }

    @Override
    public void onNavMenuClick(View view) {
        if (NewsListActivity.this.isNavigationRoot()) {
            // let super process navigation menu event
            super.onNavMenuClick(view);
        } else {
            // process event as "back" button
            onBackPressed();
        }
    }

    protected void setTwsToolbar() {
        final String title = getIntent().getStringExtra("atws.activity.title");

        TwsToolbar toolbar = getTwsToolbar();
        TextView titleText = (TextView) toolbar.getTitleView();
        if (titleText != null) {
            titleText.setText(AppLog.isNotEmpty(title) ? title : AppResources.getString(R.string.PORTFOLIO_NEWS));
        }
        // The icon follows the title extra, not the record, so a titled root list still shows a
        // back button.
        toolbar.setNavigationType(AppLog.isNotEmpty(title) ? TwsToolbar.NavigationType.BACK : TwsToolbar.NavigationType.HAMBURGER);
    }

    @Override
    public RootActivity<NewsListActivity> description() {
        return new RootActivity<NewsListActivity>(NewsListActivity.class);
    }

    @Override
    public List<PageConfigItem<? extends Object>> configItemsList() {
        List<PageConfigItem<? extends Object>> list = new ArrayList<PageConfigItem<? extends Object>>();

        setupShowTradeLaunchpadConfigItem(list);

        return list;
    }

    @Override
    public boolean isNavigationRoot() {
        // True when the record id is missing or empty, or when no record matches it.
        return m_record == null;
    }
}
