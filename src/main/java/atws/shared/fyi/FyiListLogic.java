/*
 * Connects the FYI list view to the shared table model. The constructor builds an FyiListLogic2
 * adapter over the subscription's table model and attaches click, scroll and touch listeners to
 * the host's list view. A row click either starts a page load through the FYI engine or asks the
 * subscription to show that row's disclaimer. The scroll listener loads more when the user drags
 * past the end of the list and lets go. Static helpers carry a log id in intent extras, falling
 * back to Control's login token when the activity's intent has none, and build the intent that
 * opens the FYI activity.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import atws.shared.R;
import atws.shared.connection.Providers;
import atws.shared.util.UiUtils;
import app.control.Control;
import app.core.AppLog;
import fyi.FyiEngine;

public class FyiListLogic {

    private final FyiFragmentHost host;

    private final FyiListLogic2 adapter;
    private final ListScrollListener scrollListener = new ListScrollListener();

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position indexes the adapter's own rows, the same ones the list draws; a load-more
            // row only loads and is never selected.
            FyiItem row = getAdapter().getRows().get(position);
            if (row.isLoadMore()) {
                loadMore();
            } else {
                host.listView().selectRow(position);
                host.subscription().showDisclaimer(FyiListLogic2.ListEvent.ROW_CLICK, row.getData().getId());
            }
        }
    };

    public FyiListLogic(FyiFragmentHost fh) {
        this.host = fh;

        FyiTableModel tableModel = host.subscription().getTableModel();
        this.adapter = new FyiListLogic2(host.activity(), this, tableModel);

        // After each adapter update the list scrolls back to the selected row, so an expanded FYI
        // stays in view when rows change.
        adapter.setUpdateListener(new Runnable() {
            @Override
            public void run() {
                scrollToExpandedRow();
            }
        });

        ListView view = host.listView();
        view.setAdapter(adapter);
        view.setOnItemClickListener(itemClickListener);
        // One listener object gets both scroll and touch events, because its state machine needs
        // both to tell a drag past the bottom from a plain scroll.
        view.setOnScrollListener(scrollListener);
        view.setOnTouchListener(scrollListener);

        UiUtils.bindEmptyViewToView(host.contentView(), view, adapter);
    }

    public FyiListLogic2 getAdapter() {
        return adapter;
    }

    private static FyiEngine getSubscriptionService() {
        return Providers.getAppFacade().getFyiEngine();
    }

    private void scrollToExpandedRow() {
        FyiItem expanded = adapter.getSelectedRow();
        if (expanded != null) {
            // indexOf gives -1 when the selected row is no longer among the rows, and then no
            // scroll happens.
            int id = adapter.getRows().indexOf(expanded);
            AppLog.info(String.format("FyiListLogic scrolling to row# %s, %s", id, expanded.getData()));
            if (id >= 0) {
                host.listView().selectRow(id);
            }
        }
    }

    /**
     * Does nothing when the engine has no more items. Otherwise the load-more row is relabelled
     * LOADING before the engine is asked for the latest items.
     */
    private void loadMore() {
        if (getSubscriptionService().hasMore()) {
            host.subscription().getTableModel().setLoadMoreViewType(R.string.LOADING);
            getSubscriptionService().loadLatest();
        }
    }

    /**
     * An empty id is ignored; a pending id is shown with ON_RESUME_NOTIFICATION.
     */
    public void expandPendingFyi() {
        String id = host.fyiIdToExpand();
        if (AppLog.isNotEmptyText(id)) {
            host.subscription().showDisclaimer(FyiListLogic2.ListEvent.ON_RESUME_NOTIFICATION, id);
        }
    }

    /**
     * Returns true after starting full authentication because accounts are pending, and false
     * otherwise.
     */
    public boolean authenticateIfNeeded() {
        if (Providers.getAppFacade().hasPendingAccounts()) {
            host.startFullAuthenticationIfNeeded();
            return true;
        }
        return false;
    }

    /**
     * States of ListScrollListener: NORMAL while the end is out of view, LAST_IS_VISIBLE once the
     * last item shows, BOTTOM after the list has come to rest there, and BOTTOM_SCROLL while the
     * user drags again from that resting point.
     */
    private enum ScrollState {
        NORMAL, LAST_IS_VISIBLE, BOTTOM, BOTTOM_SCROLL
    }

    /**
     * Asks the engine for the details of the adapter's expander row; with no such row, only an
     * alert is logged.
     */
    protected void subscribeExpanded() {
        FyiItem fyiRow = (FyiItem) adapter.getExpanderRow();
        if (fyiRow != null) {
            getSubscriptionService().loadDetails(fyiRow.getData().getNotification());
        } else {
            AppLog.logAlert("FyiListLogic: failed to subscribe for FYI since no expander row in " +
                    "table adapter.");
        }
    }

    /**
     * Gives false for a null intent, missing extras or a missing flag.
     */
    public static boolean isFromSystemNotify(Intent intent) {
        Bundle bundle = intent != null ? intent.getExtras() : null;
        return bundle != null && bundle.getBoolean("atws.fyi.from.system_notify", false);
    }

    /**
     * Carries forward the current activity's log id, with Control's login token as fallback; when
     * both are empty the intent is left unchanged.
     */
    public static void putLogId(Activity activity, Intent intent) {
        String loginToken = getLogId(activity);
        if (AppLog.isEmptyText(loginToken)) loginToken = Control.getInstance().getLoginToken();
        if (AppLog.isNotEmptyText(loginToken)) {
            intent.putExtra("atws.fyi.log_id", loginToken);
        }
    }

    public static String getLogId(Activity activity) {
        Intent intent = activity.getIntent();
        Bundle bundle = intent != null ? intent.getExtras() : null;
        return bundle != null ? bundle.getString("atws.fyi.log_id") : null;
    }

    /**
     * Returns null when neither the activity's intent nor Control has a login token, so callers
     * must check before starting it.
     */
    public static Intent createFyiIntent(Activity activity) {
        String loginToken = FyiListLogic.getLogId(activity);
        if (AppLog.isEmptyText(loginToken)) loginToken = Control.getInstance().getLoginToken();
        Intent intent = null;
        if (AppLog.isNotEmptyText(loginToken)) {
            AppLog.logWithFlag("FyiListLogic: opening FyiActivity to display FYI with ID=" +
                    loginToken, true);
            intent = new Intent(activity, Providers.getNavigation().getFyiActivityClass());
            intent.putExtra("atws.fyi.log_id", loginToken);
        }
        return intent;
    }

    /**
     * A load happens only after the list has come to rest at its end and the user then drags again
     * and releases, either at touch up or when scrolling goes idle. Example: scroll to the end
     * (LAST_IS_VISIBLE), stop (BOTTOM), drag (BOTTOM_SCROLL), release (NORMAL plus loadMore).
     */
    public class ListScrollListener implements View.OnTouchListener, AbsListView.OnScrollListener {

        private ScrollState state = ScrollState.NORMAL;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (state) {
                case NORMAL: // keep in NORMAL state;
                    break;

                case LAST_IS_VISIBLE:
                    if (scrollState == SCROLL_STATE_IDLE) {
                        state = ScrollState.BOTTOM;
                    }
                    break;

                case BOTTOM:
                    switch (scrollState) {
                        case SCROLL_STATE_TOUCH_SCROLL:
                            state = ScrollState.BOTTOM_SCROLL;
                            break;
                        // A fling from the bottom goes back to LAST_IS_VISIBLE, so the list has to
                        // come to rest again before a drag counts.
                        case SCROLL_STATE_FLING:
                            state = ScrollState.LAST_IS_VISIBLE;
                            break;
                    }
                    break;

                case BOTTOM_SCROLL:
                    switch (scrollState) {
                        case SCROLL_STATE_IDLE:
                            state = ScrollState.NORMAL;
                            loadMore();
                            break;
                        case SCROLL_STATE_FLING:
                            state = ScrollState.LAST_IS_VISIBLE;
                            break;
                    }
                    break;

                default:
                    AppLog.logAlert("Unknown state in ListScrollListenerMoreLoader.");
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: first visible 10, 5 visible and 15 in total gives 10 + 5 == 15, so the last
            // item shows.
            boolean lastIsVisible = firstVisibleItem + visibleItemCount == totalItemCount;
            switch (state) {
                case NORMAL:
                    if (lastIsVisible)
                        state = ScrollState.LAST_IS_VISIBLE;
                    break;

                case LAST_IS_VISIBLE:
                    if (!lastIsVisible) {
                        state = ScrollState.NORMAL;
                    }
                    break;

                // Any scroll callback leaves BOTTOM and BOTTOM_SCROLL, so a load fires only if the
                // release comes with no scroll callback in between.
                case BOTTOM:
                    state = lastIsVisible ? ScrollState.LAST_IS_VISIBLE : ScrollState.NORMAL;
                    break;

                case BOTTOM_SCROLL:
                    state = lastIsVisible ? ScrollState.LAST_IS_VISIBLE : ScrollState.NORMAL;
                    break;

                default:
                    AppLog.logAlert("Unknown state in ListScrollListenerMoreLoader.");
                    break;
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Releasing the finger makes the same moves the idle scroll state makes:
            // LAST_IS_VISIBLE becomes BOTTOM, and BOTTOM_SCROLL turns into a load.
            if (event.getAction() == MotionEvent.ACTION_UP) { // touch event ended

                switch (state) {
                    case NORMAL:
                        break;

                    case LAST_IS_VISIBLE:
                        state = ScrollState.BOTTOM;
                        break;

                    case BOTTOM:
                        break;

                    case BOTTOM_SCROLL:
                        state = ScrollState.NORMAL;
                        loadMore();
                        break;

                    default:
                        AppLog.logAlert("Unknown state in ListScrollListenerMoreLoader.");
                        break;
                }
            }
            // Returning false leaves the event to the list view, so normal scrolling and clicks
            // still work.
            return false;
        }
    }
}
