/*
 * Shows the push items of a TwsPushSubscription's PushListFragment model through a
 * PushListAdapter. getSubscription finds an existing subscription or creates one, and that
 * subscription's attach and unbind hooks call bindTable and unbindTable here. Tapping a row asks
 * the adapter to expand it. Across recreation the scroll viewport and the subscription of the
 * highlighted row are saved; the row is re-expanded by a task that onViewCreatedGuarded prepares
 * and bindTable posts once the table is bound, and otherwise the arguments can ask the model to
 * select the latest item.
 */
package atws.activity.raltara;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.core.AppLog;

import app.table.Row;

import atws.activity.base.ActivityHost;
import atws.activity.fyi.NotificationActivity;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.raltara.subscription.PushItem;
import atws.shared.raltara.subscription.PushListAdapter;
import atws.shared.raltara.subscription.PushListFragment;
import atws.shared.ui.table.RowMatcher;
import atws.shared.ui.table.ScrollControlListView;
import atws.shared.ui.table.TableHolder;
import atws.shared.util.ScrollPositionHelper;
import atws.shared.util.UiUtils;
import atws.ui.table.TableListFragment;

import java.io.Serializable;

public class TwsPushFragment extends TableListFragment<TwsPushSubscription<NotificationActivity>> implements ActivityHost {

    /**
     * Bundle key for the subscription value of the row that was highlighted when state was saved.
     */
    public static final String TWS_PUSH_FRAGMENT_LAST_EXPANDED = "tws.push.fragment.last_expanded";

    private PushListAdapter m_adapter;
    private View m_contentView;
    private ScrollControlListView m_listView;
    private ScrollPositionHelper m_viewPortRestoreLogic;
    private boolean m_expandLatestUnreadMessage;
    private TwsPushSubscription<NotificationActivity> m_subscription;
    /**
     * Pending re-expand step; set only when a saved row exists, and cleared once bindTable posts
     * it so it runs a single time.
     */
    private Runnable m_postBindTask;

    private AdapterView.OnItemClickListener m_listItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            final PushItem pushItem = m_adapter.getRows().get(position);
            // A null or already selected row is logged and left as it is, so only unselected rows
            // get expanded.
            if (pushItem == null || pushItem.isSelected()) {
                AppLog.logAlert("TwsPushFragment: unknown row type" + pushItem);
                return;
            }
            m_adapter.canExpand((position));
        }
    };

    @Override
    protected TableHolder adapter() {
        return m_adapter;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.twsPushKey;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        AppLog.info("TwsPushFragment:onCreateGuarded");
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated view drops the old binding first, since the list it was bound to is
        // replaced.
        if (m_listView != null) {
            unbindTable();
        }
        m_contentView = inflater.inflate(R.layout.tws_push_list, container, false);
        Bundle b = getArguments();
        m_expandLatestUnreadMessage = b != null && b.getBoolean("atws.ib_push.expand_latest_unread", false);
        return m_contentView;
    }

    @Override
    protected void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_listView = (ScrollControlListView) getList();
        m_viewPortRestoreLogic = new ScrollPositionHelper(m_listView);
        m_viewPortRestoreLogic.restoreViewport(savedInstanceState);
        final PushListFragment model = getSubscription().getModel();
        m_adapter = new PushListAdapter(getActivity(), model);
        m_listView.setAdapter(m_adapter);

        m_listView.setOnItemClickListener(m_listItemClick);
        UiUtils.bindEmptyViewToView(m_contentView, m_listView, m_adapter);
        // A saved expanded row takes precedence over the expand-latest flag; only one of the two
        // is applied.
        final Serializable savedLastExpandedRow = savedInstanceState != null ? savedInstanceState.getSerializable(TWS_PUSH_FRAGMENT_LAST_EXPANDED) : null;
        if (savedLastExpandedRow != null) {
            m_postBindTask = new Runnable() {
                @Override
                public void run() {
                    // Matching by subscription value rather than by position finds the row even if
                    // the list order changed since saving; a miss gives a negative index and
                    // nothing is expanded.
                    final int position = m_adapter.indexOfRow(new RowMatcher<PushItem>() {
                        @Override
                        public boolean matches(PushItem item) {
                            return item.getSubscription().equals(savedLastExpandedRow);
                        }
                    });
                    if (position >= 0) {
                        m_adapter.canExpand(position);
                        m_listView.setPendingSelection(position);
                    }
                }
            };
        } else if (m_expandLatestUnreadMessage) {
            model.setSelectLatest(true);
        }
    }

    @Override
    public void bindTable() {
        super.bindTable();
        if (m_postBindTask != null) {
            // Posting runs the expand from the list view's message queue after binding has
            // finished.
            m_listView.post(m_postBindTask);
            m_postBindTask = null;
        }
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        if (m_viewPortRestoreLogic != null) {
            m_viewPortRestoreLogic.saveViewport(outState);
            // The viewport is written into the activity's intent as well as into the Bundle.
            m_viewPortRestoreLogic.saveViewportToIntent(getActivity().getIntent());
        }
        final Row selected = m_adapter != null ? m_adapter.getSelectedRow() : null;
        // Only a selected row that is also highlighted counts as expanded and is saved; the cast
        // assumes the adapter's rows are PushItems.
        if (selected != null && selected.isHighlighted()) {
            outState.putSerializable(TWS_PUSH_FRAGMENT_LAST_EXPANDED, ((PushItem) selected).getSubscription());
        }
    }

    @Override
    public TwsPushSubscription<NotificationActivity> getSubscription() {
        // Reuses a located subscription and creates a new one only when none is found; the
        // constructor registers the new one with SubscriptionManager.
        if (m_subscription == null) {
            m_subscription = locateSubscription();
        }
        if (m_subscription == null) {
            m_subscription = new TwsPushSubscription<NotificationActivity>(createSubscriptionKey());
        }
        return m_subscription;
    }

    @Override
    protected int listId() {
        return R.id.tws_push_list_view;
    }
}
