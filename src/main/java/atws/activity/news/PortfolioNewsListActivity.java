package atws.activity.news;

import android.os.Bundle;

import atws.shared.news.BaseNewsFragment;
import atws.shared.util.UiUtils;

/**
 * Portfolio news list activity.
 */
public class PortfolioNewsListActivity extends NewsListActivity {

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // The mode is written before super.onCreateGuarded creates the fragment from the extras,
        // and by its name, as NewsListFragment reads it.
        getIntent().putExtra("atws.activity.newslistactivity.mode", BaseNewsFragment.NewsType.PORTFOLIO_NEWS.name());
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public boolean isNavigationRoot() {
        // The screen is a root only when opened from the navigation menu.
        return fromNavMenu();
    }

    @Override
    protected void setTwsToolbar() {
        UiUtils.setToolbarNavigation(getTwsToolbar(), isNavigationRoot());
    }
}
