/*
 * Quotes activity for search-style lists backed by a QuotesPageRestorer. It turns off the options
 * menu, tooltips, header clicks, config items and the search button, treats the navigation button
 * as back, and puts the current page name in the title on each resume.
 */
package atws.activity.quotes;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import atws.activity.base.ActivityHost;
import atws.app.R;
import atws.shared.activity.config2.PageConfigItem;

import java.util.List;

public class QuotesSearchActivity extends QuotesActivity<QuotesPageRestorer> {

    @Override
    public void onNavMenuClick(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreateGuarded(Bundle savedState) {
        super.onCreateGuarded(savedState);

        final View headerLabel = findViewById(R.id.header_label);
        if (headerLabel != null) {
            // Clears the header label background when the layout has one.
            headerLabel.setBackgroundDrawable(null);
        }
    }

    @Override
    protected ActivityHost createFragment() {
        // The intent extras become the fragment arguments, which the fragment's subscription
        // restores its state from.
        final QuotesSearchFragment fragment = new QuotesSearchFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public List<PageConfigItem<? extends Object>> configItemsList() {
        // Null means no page config items are offered.
        return null;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    protected View.OnClickListener getSearchClickListener() {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // The title is refreshed on every resume, after the base resume has run.
        setCurrentPageNameToTitle();
    }

    @Override
    protected void headerClick() {
    }

    @Override
    protected boolean supportsTooltips() {
        return false;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }
}
