/*
 * Builds a debug screen with tabs for four fragments: the ping tester, an IB Key alert, an
 * authentication test and a tooltip test. onCreateGuarded fills m_fragments and hands the same
 * list to FragmentListAdapter, so list order is tab order and each tab's label is that fragment's
 * toString(). debugPingFragment searches that list, so it can only find the ping fragment after
 * onCreateGuarded has run.
 */
package atws.activity.debug;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import atws.activity.base.ActivityMarker;
import atws.activity.base.BaseActivity;
import atws.activity.debug.ibkey.IbKeyErrorsActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeySimpleAlertFragment;
import atws.activity.menu.DebugPingController;
import atws.app.R;
import atws.shared.activity.base.ContentHost;
import atws.shared.localization.AppResources;

import java.util.ArrayList;
import java.util.List;

public class DebugActivity extends BaseActivity<DebugPingController> implements ActivityMarker, ContentHost {

    /**
     * Filled once in onCreateGuarded and shared with the pager adapter; it is null before that.
     */
    private List<Fragment> m_fragments;
    private ViewPager m_viewPager;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.debug_activity);
        getTwsToolbar().setTitleText("Debug");

        m_fragments = new ArrayList<>();
        m_fragments.add(new DebugPingFragment());
        // Passes 0 as the request code and as the negative button title id, with OK as the
        // positive button title.
        IbKeyAlertFragment alert = DebugIbKeyAlertFragment.createFragment(0, AppResources.getFormattedString(R.string.IB_KEY_ERRORS_TITLE, "${keyApp}"),
                AppResources.getFormattedString(R.string.IB_KEY_ERRORS_SUMMARY, "${keyApp}"),
                IbKeyAlertFragment.warningImage(), R.string.OK, 0);
        // A tap on the positive button opens IbKeyErrorsActivity; the negative handler does
        // nothing.
        alert.setOnIbKeyAlertFragmentListener(new IbKeyAlertFragment.AlertListener() {
            @Override
            public void onPositiveButtonClick(int requestCode) {
                Intent intent = new Intent(DebugActivity.this, IbKeyErrorsActivity.class);
                startActivity(intent);
            }

            @Override
            public void onNegativeButtonClick(int requestCode) {

            }
        });
        m_fragments.add(alert);
        m_fragments.add(new TestFragment());
        m_fragments.add(new TestFragment2());


        m_viewPager = (ViewPager) findViewById(R.id.viewPager);
        FragmentListAdapter adapter = new FragmentListAdapter(getSupportFragmentManager(), m_fragments);
        m_viewPager.setAdapter(adapter);
        m_viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }
        });

        // setupWithViewPager builds the tabs from the adapter set above, labelling each with
        // getPageTitle.
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(m_viewPager);

    }

    public static class DebugIbKeyAlertFragment extends IbKeySimpleAlertFragment {
        /**
         * Formatted from the same resource and argument as the title given to createFragment, so
         * the tab label matches the alert title; it is computed when the object is built, not read
         * from the arguments bundle.
         */
        private final String m_title = AppResources.getFormattedString(R.string.IB_KEY_ERRORS_TITLE, "${keyApp}");

        /**
         * All values go into the arguments bundle through createFragmentBundle, so the system
         * keeps them when it recreates the fragment.
         */
        public static DebugIbKeyAlertFragment createFragment(int requestCode, String title, String msg, int imageResourceId, int positiveButtonTitleId, int negativeButtonTitleId) {
            DebugIbKeyAlertFragment result = new DebugIbKeyAlertFragment();
            result.setArguments(createFragmentBundle(requestCode, title, msg, imageResourceId, positiveButtonTitleId, negativeButtonTitleId));
            return result;
        }

        @Override
        public String toString() {
            return m_title;
        }
    }

    /**
     * Returns the first DebugPingFragment in m_fragments, or null if there is none; with the list
     * built in onCreateGuarded it is the first tab.
     */
    public DebugPingFragment debugPingFragment() {
        for (Fragment fragment : m_fragments) {
            if (fragment instanceof DebugPingFragment) {
                return (DebugPingFragment) fragment;
            }
        }
        return null;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default;
    }

    @Override
    protected boolean supportsTooltips() {
        return true;
    }

    /**
     * Holds the caller's list itself, not a copy, so its pages are exactly the activity's
     * m_fragments.
     */
    private static class FragmentListAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments;

        public FragmentListAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance already built for that position instead of creating a new one.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The label comes from toString(), e.g. "Ping" for DebugPingFragment.
            return getItem(position).toString();
        }
    }
}
