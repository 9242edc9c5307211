/*
 * Activity that hosts ComboLegsQuotesFragment as a stripped-down quotes screen: no search, options
 * menu, tooltips, header action or page config items, and the navigation button acts as back.
 */
package atws.activity.contractdetails;

import android.view.Menu;
import android.view.View;

import atws.activity.base.ActivityHost;
import atws.activity.quotes.QuotesActivity;
import atws.activity.quotes.QuotesSubscription;
import atws.app.R;
import atws.shared.activity.config2.PageConfigItem;

import java.util.List;

public class ComboLegsQuotesActivity extends QuotesActivity<QuotesSubscription> {

    @Override
    protected ActivityHost createFragment() {
        ComboLegsQuotesFragment fragment = new ComboLegsQuotesFragment();
        // The intent extras become the fragment's arguments, so the leg conids, position and
        // parent conidEx keys that the fragment reads must be put on the launching intent.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_privacy_back;
    }

    @Override
    protected View.OnClickListener getSearchClickListener() {
        return null;
    }

    @Override
    protected boolean isTransparent() {
        return false;
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // The title is refreshed from the current page name on every resume, after the base class
        // has resumed.
        setCurrentPageNameToTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void headerClick() {

    }

    @Override
    public void onNavMenuClick(View view) {
        onBackPressed();
    }

    @Override
    protected boolean supportsTooltips() {
        return false;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public List<PageConfigItem<? extends Object>> configItemsList() {
        return null;
    }
}
