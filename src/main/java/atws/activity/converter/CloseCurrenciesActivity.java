/*
 * Hosts one CloseCurrenciesFragment, built from the launching intent's extras, and wires the
 * title-bar select-all button to it. The activity's ActivitySubscription is reused when
 * locateSubscription finds one and created otherwise. Each time the fragment attaches, the
 * activity either adopts the fragment's controller as a child of that subscription or gives an
 * already held controller back to the fragment. The fragment reports order submission through
 * notifyOrderSubmit, which returns RESULT_OK with the submit text and closes the activity.
 */
package atws.activity.converter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activityhelper.ActivityHelper;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ContentHost;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;

public class CloseCurrenciesActivity extends BaseSingleFragmentActivity implements ContentHost {

    private CloseCurrenciesFragment m_fragment;
    private ActivitySubscription m_subscription;
    private TextView m_selectAllBtn;

    @Override
    protected void onCreateGuarded(final Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        m_selectAllBtn = (TextView) findViewById(R.id.select_all);
        // Clicks before the fragment has attached are ignored; afterwards the fragment's return
        // value picks the label, so true shows DESELECT_ALL_2 and false shows SELECT_ALL.
        m_selectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_fragment != null) {
                    boolean allSelected = m_fragment.selectAll();
                    m_selectAllBtn.setText(allSelected ? R.string.DESELECT_ALL_2 : R.string.SELECT_ALL);
                }
            }
        });
    }

    @Override
    protected ActivityHost createFragment() {
        CloseCurrenciesFragment fragment = new CloseCurrenciesFragment();
        // The extras carry the order origin put in by startActivity, which the fragment later
        // reads from its arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    protected CloseCurrenciesFragment fragment() {
        return (CloseCurrenciesFragment) super.fragment();
    }

    @Override
    protected ActivitySubscription getSubscription() {
        // First the cached field, then a located subscription, and only then a new one, so a
        // located subscription and its child controller win over a fresh instance.
        if (m_subscription == null) {
            m_subscription = (ActivitySubscription) locateSubscription();
        }
        if (m_subscription == null) {
            m_subscription = new ActivitySubscription(this);
        }
        return m_subscription;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_close_currencies;
    }

    @Override
    protected boolean isTransparent() {
        return false;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        ActivitySubscription subscription = getSubscription();

        if (fragment instanceof CloseCurrenciesFragment) {
            m_fragment = (CloseCurrenciesFragment) fragment;

            // Null on the first attach, so the fragment's own controller is registered; on a later
            // attach the held controller replaces whatever the new fragment would have created.
            CloseCurrenciesController fragmentSubscription = subscription.getFragmentSubscription();
            if (fragmentSubscription == null) {
                subscription.setFragmentSubscription(m_fragment.getSubscription());
            } else {
                m_fragment.setSubscription(fragmentSubscription);
            }
        }
    }

    @Override
    public void onNavMenuClick(View v) {
        // The navigation button acts as plain back.
        super.onBackPressed();
    }

    /**
     * Called by the fragment after selection changes or a reload; it uses the same label choice as
     * the click handler.
     */
    public void refreshSelectAllBtn(boolean allSelected) {
        m_selectAllBtn.setText(allSelected ? R.string.DESELECT_ALL_2 : R.string.SELECT_ALL);
    }

    public void refreshSelectAllBtnVisibility(boolean visible) {
        UiUtils.setVisibleOrGone(m_selectAllBtn, visible);
    }

    @Override
    public void notifyOrderSubmit(String submitText) {
        Intent intent = new Intent();
        intent.putExtra("order_submit_extra", submitText);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * When ActivityHelper.startFullAuth returns true, nothing is launched.
     */
    public static void startActivity(Activity activity, String orderOrigin) {
        if (ActivityHelper.startFullAuth(activity)) {
            return;
        }

        Intent intent = new Intent(activity, CloseCurrenciesActivity.class);
        intent.putExtra("atws.act.contractdetails.orderOrigin", orderOrigin);
        activity.startActivityForResult(intent, RequestCodes.ORDER_SUBMIT);
    }

    /**
     * Activity-level subscription whose lifecycle hooks are all empty; it exists to hold the
     * fragment's controller as a child.
     */
    static class ActivitySubscription extends BaseSubscription {

        ActivitySubscription(Activity subscriber) {
            super(subscriber);
        }

        private CloseCurrenciesController fragmentSubscription;

        CloseCurrenciesController getFragmentSubscription() {
            return fragmentSubscription;
        }

        /**
         * Called from onAttachFragment only while no controller is held; addChild ties the
         * controller to this subscription.
         */
        void setFragmentSubscription(CloseCurrenciesController subscription) {
            fragmentSubscription = subscription;
            addChild(subscription);
        }

        @Override
        protected void subscribe2(Activity subscriber) {
        }

        @Override
        protected void onSubscribed() {
        }

        @Override
        protected void onBind(Activity subscriber) {
        }

        @Override
        protected void onUnsubscribe() {
        }
    }
}
