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
        super.onCreateGuarded(savedInstanceState);

        // The mode is written after super.onCreateGuarded has already created the fragment with
        // the old extras, so it affects only later reads of the intent. It is stored as an enum
        // (Serializable), not a String.
        getIntent().putExtra("atws.activity.newslistactivity.mode", BaseNewsFragment.NewsType.PORTFOLIO_NEWS);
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
