/*
 * Homepage variant of the web-driven fragment. It reuses the subscription registered under the
 * homepage key or creates a new one, and it uses a layout updater bound to this fragment. Its
 * layout includes an account chooser container. When a chooser should be shown, one is created in
 * that container for each new view and is resumed and paused together with the fragment.
 */
package atws.activity.homepage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core.AppLog;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.activity.webdrv.WebDrivenWebAppProcessor;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.component.AccountChoicerHolder;

import app.control.Control;

public class HomepageFragment<T extends WebDrivenSubscription<?>>
        extends WebDrivenFragment<T> implements HomepageView {

    private ViewGroup m_accountChooserContainer;
    private AccountChoicerHolder m_accountChooserAdapter;

    @Override
    protected WebDrivenSubscription locateOrCreateSubscription(Bundle savedInstanceState) {
        // A located subscription is reused. Otherwise a new HomepageSubscription is built, and its
        // constructor adds it to SubscriptionManager.
        WebDrivenSubscription sbn = (WebDrivenSubscription) locateSubscription();
        return sbn == null ? new HomepageSubscription() : sbn;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.homepageKey;
    }

    @Override
    public WebDrivenWebAppProcessor createWebDrivenWebAppProcessor() {
        return new HomepageLayoutUpdater(this);
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateViewGuarded(inflater, container, savedInstanceState);
        if (showAccountChooser()) {
            setAccountChooser(rootView);
        }

        return rootView;
    }

    protected void setAccountChooser(View rootView) {
        // The chooser is created once per created view, so a repeated call for the same view does
        // not add it again.
        ViewGroup container = (ViewGroup) rootView.findViewById(R.id.account_selector_container);
        if (m_accountChooserAdapter == null || m_accountChooserContainer != container) {
            m_accountChooserContainer = container;
            m_accountChooserAdapter = AccountChoicerHolder.create(getContext());
            m_accountChooserAdapter.addTo(m_accountChooserContainer);
        }
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // Null when the chooser was never shown in this fragment, so there is nothing to resume.
        if (m_accountChooserAdapter != null) {
            m_accountChooserAdapter.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The pause hook has the same null guard, for the same reason.
        if (m_accountChooserAdapter != null) {
            m_accountChooserAdapter.pause();
        }
    }

    @Override
    public ViewGroup accountChooserContainer() {
        return m_accountChooserContainer;
    }

    @Override
    public boolean showAccountChooser() {
        // The chooser is shown when a primary chooser is set or a login name is present.
        return Control.getInstance().isPrimaryChooserSet() || AppLog.isNotEmpty(Control.getInstance().getLoginName());
    }

    @Override
    protected int getWebDrivenLayout() {
        return R.layout.web_driven_layout_with_acc_chooser;
    }
}
