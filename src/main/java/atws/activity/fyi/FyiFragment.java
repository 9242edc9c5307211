/*
 * Shows the FYI notification list as a table fragment and decides which notification, if any, to
 * expand when it opens or when a new intent arrives. On creation it reads the requested log id and
 * an expand-latest-unread flag from the arguments, unless the screen is being recreated. View
 * creation wires the list, restores the scroll position and builds FyiListLogic, which supplies
 * the adapter and does the expanding. Resume hands the flag to the adapter, expands the pending
 * item and then clears both inputs so they act once.
 */
package atws.activity.fyi;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core.AppLog;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.fyi.FyiActivityBase;
import atws.shared.fyi.FyiFragmentHost;
import atws.shared.fyi.FyiListLogic;
import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.ui.table.ScrollControlListView;
import atws.shared.util.ScrollPositionHelper;
import atws.ui.table.TableListFragment;

public class FyiFragment extends TableListFragment<FyiSubscription<NotificationActivity>> implements ActivityHost, FyiFragmentHost {

    /**
     * One-shot inputs read from the arguments or new extras; clearInitialVariables resets them
     * after each use.
     */
    private boolean m_expandLatestUnreadFyi;
    private String m_fyiLogIdToOpen;
    private ScrollControlListView m_listView;
    private View m_contentView;
    private ScrollPositionHelper m_viewPortRestoreLogic;

    private FyiListLogic m_logic;
    private FyiSubscription<NotificationActivity> m_subscription;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {}

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.notificationKey;
    }

    @Override
    protected BindableTableAdapter adapter() {
        return m_logic.getAdapter();
    }

    @Override
    protected int listId() {
        return R.id.fyi_list_view;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the view is created again while the old list is still bound, the old table is unbound
        // first.
        if (m_listView != null) {
            unbindTable();
        }
        m_contentView = inflater.inflate(R.layout.fyi_list, container, false);

        // the input intent is ignored when the screen is recreated
        if (savedInstanceState == null || !savedInstanceState.getBoolean(NotificationActivity.CLEAR_INPUT_INTENT, false)) {
            // optionally expand the latest unread FYI initially
            extractRequestedFyiId(getArguments());
            m_expandLatestUnreadFyi = getArguments().getBoolean("atws.fyi.expand_latest_unread", false);
        }
        return m_contentView;
    }

    @Override
    protected void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        m_listView = (ScrollControlListView) getList();
        // The scroll position from the saved state is restored as soon as the list exists.
        m_viewPortRestoreLogic = new ScrollPositionHelper(m_listView);
        m_viewPortRestoreLogic.restoreViewport(savedInstanceState);
        getSubscription();
        m_logic = new FyiListLogic(this);
    }

    private void extractRequestedFyiId(Bundle arguments) {
        // Null arguments or a missing key leave no id to open; only a non-empty id is logged.
        m_fyiLogIdToOpen = arguments != null ? arguments.getString("atws.fyi.log_id") : null;
        if (AppLog.isNotEmpty(m_fyiLogIdToOpen)) {
            AppLog.logWithFlag("FyiActivity: requested to load FYI #" + m_fyiLogIdToOpen, true);
        }
    }

    @Override
    protected void onResumeGuarded() {
        // Order: hand the expand flag to the adapter, resume, refresh, restore the viewport after
        // the list lays out (posted), expand the requested FYI, then clear the inputs so a later
        // resume does not expand again.
        m_logic.getAdapter().setExpandLatestUnread(m_expandLatestUnreadFyi);
        super.onResumeGuarded();
        m_logic.getAdapter().onResumeRefresh();
        m_listView.post(new Runnable() {
            @Override
            public void run() {
                // Restores the viewport that onSaveInstanceGuarded also saved into the activity
                // intent.
                m_viewPortRestoreLogic.restoreViewport(getActivity().getIntent().getExtras());
            }});
        if (m_logic != null) {
            m_logic.expandPendingFyi();
        }
        clearInitialVariables();
    }

    private void clearInitialVariables() {
        m_fyiLogIdToOpen = null;
        m_expandLatestUnreadFyi = false;
    }

    @Override
    public FyiSubscription<NotificationActivity> getSubscription() {
        // An existing subscription under the notification key is preferred; a new one is created
        // only when none is found, and either is cached.
        if (m_subscription == null) {
            m_subscription = locateSubscription();
        }
        if (m_subscription == null) {
            m_subscription = new FyiSubscription<NotificationActivity>(createSubscriptionKey());
        }
        return m_subscription;
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        if (m_viewPortRestoreLogic != null) {
            m_viewPortRestoreLogic.saveViewport(outState);
            m_viewPortRestoreLogic.saveViewportToIntent(getActivity().getIntent());
        }
        // This marker tells onCreateViewGuarded and NotificationActivity.preOnCreateGuarded that
        // the screen is being recreated, so the original intent inputs are not applied again.
        outState.putBoolean(NotificationActivity.CLEAR_INPUT_INTENT, true);
    }

    @Override
    public Activity activity() {
        return getActivity();
    }

    @Override
    public ScrollControlListView listView() {
        return m_listView;
    }

    @Override
    public View contentView() {
        return m_contentView;
    }

    @Override
    public FyiActivityBase<NotificationActivity> subscription() {
        return getSubscription();
    }

    @Override
    public String fyiIdToExpand() {
        return m_fyiLogIdToOpen;
    }

    @Override
    public void startFullAuthenticationIfNeeded() {
        ((BaseActivity)getActivity()).startFullAuthIfNeeded();
    }

    /**
     * Extracts the requested 'FyiId' from the given extras, expands it and
     * clears the initial variables (otherwise this 'FyiId' would be expanded
     * again on every update).
     */
    @Override
    public void updateArrived(final Bundle extras) {
        // The runnable is run immediately on the calling thread, not posted.
        new Runnable() {
            @Override public void run() {
                extractRequestedFyiId(extras);
                if (m_logic != null) {
                    m_logic.expandPendingFyi();
                }
                clearInitialVariables();
            }
        }.run();
    }
}
