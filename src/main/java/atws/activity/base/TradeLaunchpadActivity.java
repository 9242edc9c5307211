/*
 * Abstract base activity that can show a floating button opening the trade launchpad dialog
 * fragment. Subclasses opt in by overriding enableTradeLaunchpad. inflateContentView then wraps
 * their layout in a base layout holding the button, and initTradeLaunchpadFAB wires it up. Each
 * resume re-applies button visibility from the user setting and lets subclasses add a list footer
 * placeholder. onAttachFragment links a reattached launchpad fragment to a matching child
 * subscription, or adds the fragment's own subscription as a child.
 * setupShowTradeLaunchpadConfigItem adds a checkbox that flips the setting and the launchpad
 * subscription.
 */
package atws.activity.base;

import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;

import app.control.Control;
import app.core.AppLog;

import atws.activity.portfolio.LaunchpadPresenter;
import atws.activity.portfolio.TradeLaunchpadFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.app.LaunchpadSubscription;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.util.UiUtils;

import java.util.List;

/**
 * Base activity which can show the trade launchpad button.
 */
public abstract class TradeLaunchpadActivity<T extends BaseSubscription<?>> extends BaseActivity<T> {

    /**
     * Used both to show the dialog and to look it up, which keeps a second copy from being opened.
     */
    private static final String TRADE_LAUNCHPAD_TAG = "trade_launchpad";
    private FloatingActionButton m_tradeLaunchpadFAB;
    /**
     * Set only when the launchpad wrapper layout was inflated; it then serves as the snackbar
     * anchor.
     */
    private View m_baseLayoutView;
    /**
     * Inflated once and reused, so the same view can be removed before it is added again.
     */
    private View m_footerView;

    /**
     * Shows or hides the FAB according to the user setting.
     */
    protected void addOrRemoveFab() {
        // Visible only when the screen enables it, auto login is on and the user setting is on.
        UiUtils.setVisibleOrGone(m_tradeLaunchpadFAB, isTradeLaunchpadEnabledAndAllowed() && ApplicationSettings.instance.isShowTradeLaunchpad());
    }

    @Override
    protected View snackBarView() {
        return m_baseLayoutView == null ? super.snackBarView() : m_baseLayoutView;
    }

    @Override
    protected void initTradeLaunchpadFAB() {
        if (enableTradeLaunchpad()) {
            m_tradeLaunchpadFAB = (FloatingActionButton) findViewById(R.id.quick_trade_button);
            if (m_tradeLaunchpadFAB != null) {
                m_tradeLaunchpadFAB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTradeLaunchpad();
                    }
                });
                // The initial visibility ignores the user setting; addOrRemoveFab applies it on
                // resume.
                UiUtils.setVisibleOrGone(m_tradeLaunchpadFAB, isTradeLaunchpadEnabledAndAllowed());
            } else {
                AppLog.logAlert("Trade launchpad is allowed for current screen but it's missing from the layout!");
            }
        }
    }

    /**
     * Indicated whether FAB is enabled.
     */
    public boolean isTradeLaunchpadEnabledAndAllowed() {
        return enableTradeLaunchpad() && UiUtils.isAutoLoginEnabled();
    }

    /**
     * Hides the trade launchpad button, or shows it again if it is allowed.
     */
    public void hideTradeLaunchpad(boolean isHide) {
        // Passing true always hides the button. Passing false shows it when allowed, without
        // checking the user setting.
        boolean isVisibleFab = isTradeLaunchpadEnabledAndAllowed() && !isHide;
        UiUtils.setVisibleOrGone(m_tradeLaunchpadFAB, isVisibleFab);
    }

    /**
     * Open trade launchpad
     */
    public void openTradeLaunchpad() {
        // Showing a dialog fragment after state is saved is not allowed, so this is checked before
        // anything else.
        if (!states().isSaveInstanceState() && !isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            fm.executePendingTransactions(); // so an already requested dialog is found by the lookup below
            if (fm.findFragmentByTag(TRADE_LAUNCHPAD_TAG) == null) {
                TradeLaunchpadFragment.createFragment().show(fm, TRADE_LAUNCHPAD_TAG);
            }
        } else {
            // the dialog can't be shown once the state has been saved
            AppLog.logAlert("Couldn't open Trade Launchpad as Activity has already saved its state");
        }
    }

    /**
     * Method override the default behavior of Fragment Manager and always reattaches
     * fragment to proper activity subscription instance
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof TradeLaunchpadFragment) {
            TradeLaunchpadFragment launchpadFragment = (TradeLaunchpadFragment) fragment;
            // Falls back to locateSubscription when the activity has no subscription set yet.
            BaseSubscription<?> subscription = getSubscriptionInt();
            if (subscription != null) {
                BaseSubscription<?> child = null;
                // No break, so if several children share the key, the last one wins.
                for (BaseSubscription<?> c : subscription.getChildren()) {
                    if (c.getKey().equals(launchpadFragment.subscriptionKey())) {
                        child = c;
                    }
                }
                if (child == null) {
                    // no matching child: attach the fragment's own subscription
                    BaseSubscription<?> activitySubscription = launchpadFragment.getSubscription();
                    if (activitySubscription != null) {
                        ((BaseSubscription) subscription).addChild(activitySubscription);
                    }
                } else {
                    // An existing child with the fragment's key is assumed to be a
                    // LaunchpadPresenter.
                    launchpadFragment.setSubscription((LaunchpadPresenter) child);
                }
            }
        }
    }

    /**
     * Returns the activity subscription, or the located one when it is not set.
     */
    private BaseSubscription<?> getSubscriptionInt() {
        BaseSubscription<?> subscription = this.getSubscription();
        return subscription == null ? locateSubscription() : subscription;
    }

    @Override
    protected void inflateContentView(int contentViewId, View contentView) {
        // When enabled, inflation runs in two stages: the FAB base layout goes into the outer
        // stub, then the subclass layout goes into the inner stub.
        ViewStub vs = (ViewStub) contentView.findViewById(R.id.contentViewStub);
        if (enableTradeLaunchpad()) {
            vs.setLayoutResource(R.layout.trade_launchpad_fab_base);
            m_baseLayoutView = vs.inflate();
            vs = (ViewStub) m_baseLayoutView.findViewById(R.id.realContentViewStub);
            vs.setLayoutResource(contentViewId);
            vs.inflate();
        } else {
            vs.setLayoutResource(contentViewId);
            vs.inflate();
        }
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        addOrRemoveFab();
        // Runs after addOrRemoveFab so subclasses see the current enabled state.
        addOrRemoveFabPlaceHolder();
    }

    protected void addOrRemoveFabPlaceHolder() {
        // for overriding
    }

    /**
     * Add or remove the FAB PlaceHolder from List View
     */
    protected void addOrRemoveFabPlaceHolderToList(ListView listView) {
        // The footer is removed before re-adding so repeated resumes do not stack duplicate
        // footers.
        if (listView != null) {
            if (isTradeLaunchpadEnabledAndAllowed()) {
                if (m_footerView != null) {
                    listView.removeFooterView(m_footerView);
                } else {
                    m_footerView = getLayoutInflater().inflate(R.layout.fab_placeholder, null);
                }
                listView.addFooterView(m_footerView, null, false);
            } else {
                if (m_footerView != null) {
                    listView.removeFooterView(m_footerView);
                }
            }
        }
    }

    /**
     * Defaults to off; every other launchpad method depends on this value.
     */
    protected boolean enableTradeLaunchpad() {
        return false; // for overriding
    }

    public void setupShowTradeLaunchpadConfigItem(List<PageConfigItem<?>> items) {
        // The config item is offered only when the stopAuth session tracker flag is on.
        if (Control.getInstance().stopAuth().getSessionTracker()) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    // Flips the stored setting, then updates the button, subscription and
                    // placeholder to the new value.
                    boolean showTradeLaunchpad = !ApplicationSettings.instance.isShowTradeLaunchpad();
                    ApplicationSettings.instance.setShowTradeLaunchpad(showTradeLaunchpad);
                    addOrRemoveFab();
                    if (showTradeLaunchpad) {
                        LaunchpadSubscription.getInstance().ensureSubscribed();
                    } else {
                        LaunchpadSubscription.getInstance().unsubscribe();
                    }
                    addOrRemoveFabPlaceHolder();
                }
            };
            // The checkbox starts from the current setting value.
            items.add(new PageConfigItem<>(AppResources.getString(R.string.TRADE_BUTTON), PageConfigItem.ItemType.CHECK_BOX_DISMISS, action,
                ApplicationSettings.instance.isShowTradeLaunchpad(), "DisplayCashRows"));
        }
    }
}
