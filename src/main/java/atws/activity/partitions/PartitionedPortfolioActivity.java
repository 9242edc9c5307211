/*
 * Shows the partitioned portfolio as a fixed-column RecyclerView table whose rows come from a
 * PartitionedPortfolioModel. onCreateGuarded finds any surviving controller to reuse its model,
 * builds the adapter around that model, and then takes the controller back from the adapter.
 * Scrolling is turned into viewport ranges on the model: updates wait until a fling settles, and
 * rows are hidden while the user drags. The config menu toggles application settings and refreshes
 * the model's rows. A contract search started from the search button returns its text, which the
 * model selects as a key.
 */
package atws.activity.partitions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.control.Control;
import app.core.AppLog;
import app.portfolio.OrderCode;

import atws.activity.base.ActivityCollapser;
import atws.activity.base.ActivityMarker;
import atws.activity.base.Describable;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.portfolio.BasePortfolioActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.selectcontract.ContractSearchFilter;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.AppConfig;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.activityhelper.ActivityHelper;
import atws.activityhelper.RootActivity;
import atws.shared.activity.account.AccountSelectionLogic;
import atws.shared.activity.base.ActivityCallback;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ContentHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.app.LaunchpadSubscription;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.PartitionsInfoDialog;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableHolder;
import atws.shared.ui.table.TableHost;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Partitioned Portfolio activity.
 */
public class PartitionedPortfolioActivity extends BasePortfolioActivity<PartitionedPortfolioController> implements ActivityMarker,
        Describable, ContentHost, PageConfigHost, TableHost {

    /**
     * Cached by getViewportRowsCount and recomputed while it is below 12, including its initial 0.
     */
    private int m_viewportRowsCount;

    /**
     * Created in setAccountChooser and released in onDestroyGuarded.
     */
    private AccountSelectionLogic m_pendingAccountAdapter;
    private PartitionedPortfolioAdapter m_adapter;
    /**
     * Taken from the adapter in onCreateGuarded. It is returned by getSubscription and passed to
     * the base-currency config item.
     */
    private PartitionedPortfolioController m_subscription;

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.partitionedPortfolioKey;
    }

    @Override
    protected TableHolder adapter() {
        return m_adapter;
    }

    @Override
    protected BaseSubscription<?> getSubscription() {
        return m_subscription;
    }

    @Override
    protected View.OnClickListener getSearchClickListener() {
        // Opens the contract search in local portfolio mode. The chosen text returns under
        // SELECT_CONTRACT_REQUEST and is handled in onActivityResultGuarded.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PartitionedPortfolioActivity.this, QueryContractActivity.class);
                i.putExtra("atws.selectcontract.local_search_text", AppResources.getString(R.string.GO_TO_SYMBOL_ON_PORTFOLIO));
                i.putExtra("atws.selectcontract.local_search_mode", ContractSearchFilter.SelectTab.PARTITIONED_PORTFOLIO);
                startActivityForResult(i, RequestCodes.SELECT_CONTRACT_REQUEST);
            }
        };
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // The content view must exist before the recycler view and the account chooser are looked
        // up.
        setContentView(R.layout.partitioned_portfolio);
        initRecyclerView();
        initViewPortRestoreLogic(savedInstanceState);
        setAccountChooser();
        PartitionedPortfolioController controller = locateSubscription();

        // No controller survives on a first launch, so the adapter is built with a null model.
        PartitionedPortfolioModel model = controller == null ? null : controller.getModel();
        if (!AppConfig.getInstance().keepTableLayouts()) {
            // Unless the configuration keeps table layouts, the saved column layout is reset
            // before the adapter is built.
            BaseLayoutManager.partitionedPortfolioLayout().resetLayout();
        }
        setTableAdapter(model);

        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        recyclerView.addOnScrollListener(new ScrollListener());
        recyclerView.setOnRowClickListener(m_listItemClick);
        // m_adapter must exist before this line and before the scroll listener fires, since both
        // read it. super runs last, after m_subscription is set.
        m_subscription = m_adapter.getPortfolioController();

        super.onCreateGuarded(savedInstanceState);
    }

    /**
     * Turns scroll events into viewport updates. During a fling the update is held and applied
     * once the list goes idle, so a range is sent only where the scroll stops.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {
        private int scrollState;
        private boolean pendingRefresh;
        private boolean enabled = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            scrollState = newState;
            // The deferred update from a fling is applied once the list reaches idle.
            if (pendingRefresh && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                pendingRefresh = false;
                scrollToViewport(recyclerView); // then refresh viewport
            }
            // Rows are hidden while the user drags and shown again at idle.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                m_adapter.setRowsHidden(true);
                AppLog.warn("onScroll SCROLL_STATE_DRAGGING");
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                AppLog.info("onScroll SCROLL_STATE_IDLE");
                m_adapter.setRowsHidden(false);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (enabled) {
                return;
            }
            // While settling, only a flag is set. The first visible row is read later, when the
            // state becomes idle.
            if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                pendingRefresh = true; // do not refresh viewport
            } else {
                pendingRefresh = false;
                scrollToViewport(recyclerView);
            }
        }

        private void scrollToViewport(RecyclerView recyclerView) {
            // The layout manager is assumed to be a FixedColumnTableLayoutManager; any other type
            // throws ClassCastException.
            FixedColumnTableLayoutManager layoutMgr = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
            int firstVisibleRow = layoutMgr.getFirstVisibleRow();
            onViewportPositionChanged(firstVisibleRow);
        }
    }

    public void openOldPortfolio() {
        // The stack is collapsed down to NavMenuBlankActivity first, then the old
        // PortfolioActivity starts from there with OLD_PORTFOLIO_REQUEST. handleDone returns
        // false.
        ActivityCollapser.getInstance().collapseToClassWithListener(this, NavMenuBlankActivity.class, new ActivityCallback() {
            @Override
            public void onCollapsed(Activity activity, boolean collapsingTooMuch) {
                AppLog.logWithFlag("collapse to NavMenuBlankActivity done. starting PortfolioActivity", true);
                Intent i = new Intent();
                i.setClass(PartitionedPortfolioActivity.this, PortfolioActivity.class);
                startActivityForResult(i, RequestCodes.OLD_PORTFOLIO_REQUEST);
            }

            @Override
            public boolean handleDone(Activity activity) {
                return false;
            }
        });
    }

    private final BaseFixedColumnTableRowAdapter.OnRowClickListener m_listItemClick = new BaseFixedColumnTableRowAdapter.OnRowClickListener() {
        @Override
        public void onRowClick(int rowNum, RecyclerView.Adapter box) {
            AppLog.info("Click on PartitionedPortfolio item: rowNum=".concat(String.valueOf(rowNum)));
            m_adapter.getRowLayoutRes(rowNum);
        }
    };

    private void setTableAdapter(PartitionedPortfolioModel model) {
        // The adapter also keeps a reference back to the recycler view.
        m_adapter = new PartitionedPortfolioAdapter(this, model);
        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        recyclerView.setAdapter(m_adapter);
        m_adapter.setRecyclerView(recyclerView);
    }

    @Override
    protected AccountChoicerView setAccountChooser() {
        AccountChoicerView accountChooser = super.setAccountChooser();
        // Wraps the chooser with the pending-account logic inside its container; the result is
        // released on destroy.
        m_pendingAccountAdapter = AccountSelectionLogic.create(findViewById(R.id.pending_account_container), accountChooser);
        return accountChooser;
    }

    /**
     * @return the number of table rows that fit on the screen
     */
    int getViewportRowsCount() {
        // If a call yields fewer than 12 rows, the next call recomputes from the longer screen
        // side. Once the value is 12 or more it stays cached.
        if (m_viewportRowsCount < 12) {
            m_viewportRowsCount = UiUtils.getPortfolioRowLimit(UiUtils.getLongerScreenSide((Context) this), true);
        }
        return m_viewportRowsCount;
    }

    @Override
    protected void onViewportPositionChanged(int firstVisiblePos) {
        // The base class supplies only the first row, so the last row is read from the layout
        // manager. The hidden flag is always false here.
        onViewportPositionChanged(false, firstVisiblePos, ((FixedColumnTableLayoutManager) getRecyclerView().getLayoutManager()).getLastVisibleRow());
    }

    public void viewportSynch(boolean hidden) {
        FixedColumnTableLayoutManager recyclerView = (FixedColumnTableLayoutManager) getRecyclerView().getLayoutManager();
        // Unlike the scroll path, the caller chooses the hidden flag sent with the range.
        onViewportPositionChanged(hidden, recyclerView.getFirstVisibleRow(), recyclerView.getLastVisibleRow());
    }

    private void onViewportPositionChanged(boolean hidden, int firstVisiblePos, int lastVisiblePos) {
        m_adapter.getPortfolioModel().updateViewport(firstVisiblePos, lastVisiblePos, hidden);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            // Dialog id 107 builds the partitions info dialog; any other id goes to super.
            case 107:
                return PartitionsInfoDialog.createDialog(this);
        }
        return super.onCreateDialog(dialogId);
    }

    @Override
    protected void onDestroyGuarded() {
        // The base teardown runs first; the pending-account logic is released after it.
        super.onDestroyGuarded();
        if (m_pendingAccountAdapter != null) {
            m_pendingAccountAdapter.release();
        }
    }

    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Only a successful contract search is handled here; its text becomes the selected key.
        // Every result still reaches super.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.SELECT_CONTRACT_REQUEST) {
            if (data != null) {
                String selectedContract = data.getStringExtra("atws.selectcontract.local_search_text");
                if (selectedContract != null) {
                    m_adapter.getPortfolioModel().selectKey(selectedContract);
                }
            }
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    protected void addOrRemoveFabPlaceHolder() {
        // m_adapter is null until onCreateGuarded builds it. A full redraw lets the adapter add or
        // remove the placeholder row.
        if (m_adapter != null)
            m_adapter.notifyDataSetChanged();
    }

    @Override
    public List<PageConfigItem<? extends Object>> configItemsList() {
        // Items appear in the menu in the order they are added.
        List<PageConfigItem<? extends Object>> list = new ArrayList<>();
        ActivityHelper.addConvertCurrencyAction(this, list);
        ActivityHelper.addCloseCurrencyAction(this, list, "clspcsh");
        ActivityHelper.addCloseAllPositionsAction(this, list);
        Runnable manageColumnsAction = new Runnable() {
            @Override
            public void run() {
                ColumnLayout columnsLayout = BaseLayoutManager.partitionedPortfolioLayout();
                WebAppColumnsChooserActivity.startActivityForResult(PartitionedPortfolioActivity.this, columnsLayout);
            }
        };
        list.add(new PageConfigItem<>(AppResources.getString(R.string.MANAGE_COLUMNS), PageConfigItem.ItemType.ACTION, manageColumnsAction, null, "Columns"));

        list.add(new PageConfigItem<Object>(PageConfigItem.ItemType.SEPARATOR));

        Runnable fxPortfolioAction = new Runnable() {
            @Override
            public void run() {
                // The setting is toggled and then read back: true maps to PENDING_CODE and false
                // to OPEN_CODE. The launchpad is refreshed afterwards.
                ApplicationSettings.instance.setFxPortfolio(!ApplicationSettings.instance.isFxPortfolio());
                OrderCode code = ApplicationSettings.instance.isFxPortfolio() ? OrderCode.PENDING_CODE : OrderCode.OPEN_CODE;
                m_adapter.getPortfolioModel().setOrderCode(code);
                LaunchpadSubscription.getInstance().refresh();
            }
        };
        list.add(new PageConfigItem<Object>(AppResources.getString(R.string.FX_PORTFOLIO), PageConfigItem.ItemType.CHECK_BOX_DISMISS, fxPortfolioAction, ApplicationSettings.instance.isFxPortfolio(), "EnableFxPortfolio"));

        // One action is shared by the combo, cash-row and zero-position items: rows are rebuilt,
        // the portfolio refresh flag is cleared and a new account summary is requested.
        Runnable layoutAction = new Runnable() {
            @Override
            public void run() {
                m_adapter.getPortfolioModel().refreshRows();
                Control.getInstance().setPortfolioRefresh(false);
                Control.getInstance().requestAccountSummary();
            }
        };

        setupComboPositionsConfigItem(list, layoutAction);
        setupCashRowsConfigItem(list, layoutAction);
        setupShowZeroPositionConfigItem(list, layoutAction);

        Runnable showDeltaThetaAction = new Runnable() {
            @Override
            public void run() {
                // Toggles the greeks setting, then rebuilds rows so the columns pick it up.
                ApplicationSettings.instance.setPortfolioShowDeltaTheta2(!ApplicationSettings.instance.isPortfolioShowDeltaTheta2());
                m_adapter.getPortfolioModel().refreshRows();
            }
        };

        list.add(new PageConfigItem<Object>(AppResources.getString(R.string.SPX_PORTFOLIO_GREEKS), PageConfigItem.ItemType.CHECK_BOX_DISMISS, showDeltaThetaAction, ApplicationSettings.instance.isPortfolioShowDeltaTheta2(), "ShowDeltaTheta"));
        setupShowPositionValuesInBaseCurrency(list, m_subscription);
        ActivityHelper.addPrivacyModeAction(this, list);
        return list;
    }

    @Override
    public RootActivity description() {
        return new RootActivity<>(PortfolioActivity.class);
    }

    @Override
    public Activity activity() {
        return this;
    }

    @Override
    protected int listId() {
        return R.id.portfolio_list;
    }
}
