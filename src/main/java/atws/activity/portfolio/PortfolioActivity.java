/*
 * Main portfolio screen: it builds a PortfolioTable over the subscription's model and shows it in
 * a recycler view. The screen attaches the viewport scroll listener and row clicks to the list and
 * keeps an account data header in step with a stored setting. onCreateGuarded runs a fixed order:
 * set up the list, compare screen height with the stored value, resolve colors, build the account
 * views, then build the table. It drops the existing model when the height changed, and reads the
 * subscription from the table after building it. Search results and other activity results update
 * the table's model. configItemsList gathers the page menu actions and check boxes, each of which
 * changes a setting and then refreshes the model or account data.
 */
package atws.activity.portfolio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import app.core.AppLog;
import app.fix.OrderNode;
import app.portfolio.OrderCode;
import app.ui.base.BaseItem;
import app.ui.base.DataItem;

import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.partitions.HeaderBackgroundDrawable;
import atws.activity.selectcontract.ContractSearchFilter;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activityhelper.ActivityHelper;
import atws.activityhelper.RootActivity;
import atws.app.ClientManager;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.account.AccountDataAdapter;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.config2.ConfigDialog;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.activity.config2.PageConfigItem.ItemType;
import atws.shared.app.LaunchpadSubscription;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.component.AccountChoicerHolder;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableHolder;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class PortfolioActivity extends BaseRegularPortfolioActivity<PortfolioSubscription> {
    /**
     * Read from the table after it is built in onCreateGuarded; getSubscription returns it and the
     * base currency config item uses it.
     */
    private PortfolioSubscription m_subscription;
    /**
     * Colors resolved by initColors; updateAccountDataView reads them, so they must be set before
     * it runs.
     */
    private int m_primaryTextColor;
    private int m_tableHeaderBgColor;
    private int m_bgColor;
    /**
     * Held only from onPrepareDialog until dismissPageConfigurationDialog clears it.
     */
    private ConfigDialog m_pageConfigurationDialog;
    /**
     * Built once, on the first updateAccountDataView call, and disposed in onDestroyGuarded.
     */
    private AccountDataAdapter m_portfolioAccountDataAdapter;

    @Override
    protected TableHolder adapter() {
        return m_adapter;
    }

    /**
     * Created in setTableAdapter; the same object serves as both adapter() and
     * regularPortfolioAdapter().
     */
    private PortfolioTable m_adapter;

    @Override
    protected PortfolioTableSection regularPortfolioAdapter() {
        return m_adapter;
    }

    public AccountDataAdapter accountDataAdapter() {
        return m_portfolioAccountDataAdapter;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.portfolioKey;
    }

    @Override
    protected View.OnClickListener getSearchClickListener() {
        // Opens the contract search in portfolio mode; the chosen text comes back in
        // onActivityResultGuarded under LOCAL_SEARCH and becomes the model's filter.
        return new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                Intent i = new Intent(PortfolioActivity.this, QueryContractActivity.class);
                i.putExtra("atws.selectcontract.local_search_text", AppResources.getString(R.string.GO_TO_SYMBOL_ON_PORTFOLIO));
                i.putExtra("atws.selectcontract.local_search_mode", ContractSearchFilter.SelectTab.PORTFOLIO);
                startActivityForResult(i, RequestCodes.LOCAL_SEARCH);
            }
        };
    }

    @Override
    protected void onCreateGuarded(final Bundle aSavedInstanceState) {
        setContentView(R.layout.portfolio_new);
        initRecyclerView();
        initViewPortRestoreLogic(aSavedInstanceState);

        // The last stored maximum dimension is compared with the current one, and the current
        // value is saved for the next start.
        int lastMaxDimension = ApplicationSettings.instance.getPortfolioScreenMaxHeight();
        int currentMaxDimension = ActivityHelper.getMaxScreenDimension();
        boolean heightChanged = ActivityHelper.isHeightChanged(lastMaxDimension, currentMaxDimension);
        ApplicationSettings.instance.setPortfolioScreenMaxHeight(currentMaxDimension);

        initColors();

        boolean showAccountData = AccountDataAdapter.isShowAccountData();
        updateAccountDataView(showAccountData);

        PortfolioSubscription portfolioSubscription = locateSubscription();
        PortfolioModel model = portfolioSubscription == null ? null : portfolioSubscription.getModel();
        // After a height change an existing subscription is force-unsubscribed with the others,
        // and the model is set to null so the table starts without the old model.
        if (heightChanged && portfolioSubscription != null) {
            SubscriptionManager.unsubscribeOthersForced(null);
            model = null;
        }

        // The portfolio column layout is reset when the client is not logged in.
        if (!ClientManager.getInstance().isLoggedIn()) {
            BaseLayoutManager.portfolioLayout().resetLayout();
        }

        // This must run before m_subscription is read below, because the subscription is taken
        // from the new table.
        setTableAdapter(model);

        final OneWayScrollPaceableRecyclerView listView = getRecyclerView();
        // The listener calls onViewportPositionChanged, which forwards the position to this
        // table's model.
        listView.addOnScrollListener(new ViewportScrollListener());

        listView.setOnRowClickListener(m_listItemClick);
        m_subscription = m_adapter.getPortfolioSubscription();

        // The base class runs last, after the table and subscription exist.
        super.onCreateGuarded(aSavedInstanceState);
    }

    private void initColors() {
        m_primaryTextColor = UiUtils.resolveThemeColor(this, R.attr.primary_text);
        m_tableHeaderBgColor = UiUtils.resolveThemeColor(this, R.attr.normal_portoflio_header_triangle);
        m_bgColor = UiUtils.resolveThemeColor(this, R.attr.windowTitleBG);
    }

    /**
     * Flips the stored account data flag, saves it, then updates the header to match.
     */
    private void onAccountOptionClicked() {
        boolean showAccountData = !AccountDataAdapter.isShowAccountData();
        ApplicationSettings.instance.setPortfolioShowAccountData(showAccountData);
        updateAccountDataView(showAccountData);
    }

    @Override
    protected void onDestroyGuarded() {
        super.onDestroyGuarded();
        // The null check covers a destroy that happens before the adapter was built in
        // onCreateGuarded.
        if (m_portfolioAccountDataAdapter != null) {
            m_portfolioAccountDataAdapter.dispose();
        }
    }

    private void setTableAdapter(PortfolioModel aModel) {
        m_adapter = new PortfolioTable(this, aModel);
        getRecyclerView().setAdapter(m_adapter);
    }

    @Override
    protected BaseSubscription<?> getSubscription() {
        return m_subscription;
    }

    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Only an OK search result with data applies a filter; a result without the text extra
        // leaves the current filter unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.LOCAL_SEARCH && data != null) {
            String localSearchText = data.getStringExtra("atws.selectcontract.local_search_text");
            if (localSearchText != null) {
                m_adapter.getModel().setFilterText(localSearchText);
            }
        }
        // For request code 112 the account data is refreshed and its data mode reapplied to the
        // model, whatever the result code.
        if (requestCode == 112) {
            m_portfolioAccountDataAdapter.refresh();
            m_adapter.getModel().applyAccountDataMode(AccountDataAdapter.getDataMode());
        }

        // The base class also sees every result, including the ones handled above.
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    private final BaseFixedColumnTableRowAdapter.OnRowClickListener m_listItemClick = new BaseFixedColumnTableRowAdapter.OnRowClickListener() {
        @Override
        public void onRowClick(int aPosition, RecyclerView.Adapter aAdapter) {
            // A click at or past the row count is logged and ignored; for example, with 10 rows,
            // position 10 is dropped. Disabled items are ignored as well.
            int rowsCount = m_adapter.getRows().size();
            if (aPosition < rowsCount) {
                DataItem item = (DataItem) m_adapter.getRow(aPosition);
                if (BaseItem.isDisabled(item)) {
                    return;
                }
                OrderNode on = item.getPosition();
                onPositionItemClick(aPosition, item, on);
            } else {
                AppLog.logAlert("ignored click on row num " + aPosition + " since out of rows num=" + rowsCount);
            }
        }
    };

    /**
     * Enabled only when rows exceed 1.2 times the model's viewport rows; for example, with 20
     * viewport rows, 25 rows enable it but 24 do not.
     */
    private boolean searchSymbolEnabled() {
        return m_adapter.getRows().size() > m_adapter.getModel().getViewportRows() * 1.2;
    }

    private void updateAccountDataView(boolean showAccountData) {
        // The account chooser is built once, added to its container and given a header background
        // from the resolved colors.
        if (m_accountChooser == null) {
            ViewGroup root = (ViewGroup) findViewById(R.id.account_selector_container);
            m_accountChooser = AccountChoicerHolder.createForLayout(this, R.layout.account_selector_portfolio, true, false, Integer.valueOf(m_primaryTextColor));
            m_accountChooser.requestRefresh(false);
            m_accountChooser.addTo(root);

            View bgView = m_accountChooser.getRootView().findViewById(R.id.account_chooser_top_container);
            if (bgView != null) {
                bgView.setBackgroundDrawable(new HeaderBackgroundDrawable(m_bgColor, m_tableHeaderBgColor));
            }
        }
        // The first call only builds the adapter around the account spinner without passing
        // showAccountData; later calls apply the flag and reapply the model's data mode.
        if (m_portfolioAccountDataAdapter == null) {
            View descView = findViewById(R.id.acc_spinner);
            AccountChoicerView descTextView = (descView instanceof AccountChoicerView) ? (AccountChoicerView) descView : null;
            descTextView.setBoldAppearance(true);
            descTextView.setCustomtextSize(AppResources.getDimension(R.dimen.portfolio_allpos_text_label_size));
            m_portfolioAccountDataAdapter = new AccountDataAdapter(getWindow().getDecorView(), descTextView);
        } else {
            m_portfolioAccountDataAdapter.setAccountDataVisible(showAccountData);
            m_adapter.getModel().applyAccountDataMode(AccountDataAdapter.getDataMode());
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog id 82 the dialog is kept and given one search item, checked when
        // searchSymbolEnabled holds.
        if (id == 82) {
            m_pageConfigurationDialog = (ConfigDialog) dialog;

            ArrayList<Pair<String, Boolean>> items = new ArrayList<Pair<String, Boolean>>();
            items.add(new Pair<String, Boolean>(AppResources.getString(R.string.SEARCH_QUOTE), searchSymbolEnabled()));
            m_pageConfigurationDialog.setItems(items);
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected int listId() {
        return R.id.portfolio_list;
    }

    @Override
    protected void onViewportPositionChanged(int position) {
        // The position arrives from the scroll listener as the first visible row minus one and is
        // passed with `now` set to false.
        m_adapter.getModel().setViewportPosition(position, false);
    }

    @Override
    protected void addOrRemoveFabPlaceHolder() {
        // The table is null until onCreateGuarded builds it, so no refresh happens before then.
        if (null != m_adapter) {
            m_adapter.notifyDataSetChanged();
        }
    }

    @Override
    public RootActivity<PortfolioActivity> description() {
        return new RootActivity<PortfolioActivity>(PortfolioActivity.class);
    }

    @Override
    public void dismissPageConfigurationDialog() {
        super.dismissPageConfigurationDialog();
        // The base class dismisses the dialog first, and the reference is cleared afterwards.
        m_pageConfigurationDialog = null;
    }

    /**
     * A new list is built on every call. Check boxes take their state from the current settings,
     * and each item carries a string key next to its label.
     */
    @Override
    public List<PageConfigItem<? extends Object>> configItemsList() {
        List<PageConfigItem<? extends Object>> itemsList = new ArrayList<PageConfigItem<? extends Object>>();

        ActivityHelper.addConvertCurrencyAction(this, itemsList);
        ActivityHelper.addCloseCurrencyAction(this, itemsList, "clspcsh");
        ActivityHelper.addCloseAllPositionsAction(this, itemsList);

        Runnable manageColumnsAction = new Runnable() {
            @Override
            public void run() {
                ColumnLayout lmanager = BaseLayoutManager.portfolioLayout();
                WebAppColumnsChooserActivity.startActivityForResult(PortfolioActivity.this, lmanager);
            }
        };
        // Opens the column chooser on the portfolio column layout.
        itemsList.add(new PageConfigItem(
                AppResources.getString(R.string.MANAGE_COLUMNS), ItemType.ACTION, manageColumnsAction, null, "Columns")
        );
        itemsList.add(new PageConfigItem(ItemType.SEPARATOR));
        Runnable accountOptionAction = new Runnable() {
            @Override
            public void run() {
                onAccountOptionClicked();
            }
        };
        // Check box state is the stored account data flag; the action toggles it through
        // onAccountOptionClicked.
        itemsList.add(new PageConfigItem(
                AppResources.getString(R.string.ACCOUNT_DATA), ItemType.CHECK_BOX_DISMISS, accountOptionAction, AccountDataAdapter.isShowAccountData(), "ShowAccountData")
        );

        Runnable fxPortfolioAction = new Runnable() {
            @Override
            public void run() {
                final ApplicationSettings settings = ApplicationSettings.instance;
                // Toggling FX portfolio switches the model's grouping to PENDING_CODE when it is
                // on and OPEN_CODE when it is off, then refreshes the launchpad subscription.
                settings.setFxPortfolio(!settings.isFxPortfolio());
                final OrderCode groupingType = settings.isFxPortfolio() ? OrderCode.PENDING_CODE : OrderCode.OPEN_CODE;
                m_adapter.getModel().setGroupingType(groupingType);
                LaunchpadSubscription.getInstance().refresh();
            }
        };
        itemsList.add(new PageConfigItem(
                AppResources.getString(R.string.FX_PORTFOLIO), ItemType.CHECK_BOX_DISMISS, fxPortfolioAction, ApplicationSettings.instance.isFxPortfolio(), "EnableFxPortfolio")
        );

        // One refresh action is shared by the combo, cash row and zero position items, and each
        // rebuilds the model's rows.
        Runnable portfolioRefreshAction = new Runnable() {
            @Override
            public void run() {
                m_adapter.getModel().refreshRows();
            }
        };
        setupComboPositionsConfigItem(itemsList, portfolioRefreshAction);
        setupCashRowsConfigItem(itemsList, portfolioRefreshAction);
        setupShowZeroPositionConfigItem(itemsList, portfolioRefreshAction);

        Runnable portfolioGreeksAction = new Runnable() {
            @Override
            public void run() {
                // Flips the delta/theta setting, tells the account data adapter to update, and
                // reapplies the data mode to the model.
                ApplicationSettings.instance.setPortfolioShowDeltaTheta2(!ApplicationSettings.instance.isPortfolioShowDeltaTheta2());
                m_portfolioAccountDataAdapter.notifyChanged(true);
                m_adapter.getModel().applyAccountDataMode(AccountDataAdapter.getDataMode());
            }
        };
        itemsList.add(new PageConfigItem(
                AppResources.getString(R.string.SPX_PORTFOLIO_GREEKS), ItemType.CHECK_BOX_DISMISS, portfolioGreeksAction, ApplicationSettings.instance.isPortfolioShowDeltaTheta2(), "ShowDeltaTheta")
        );

        // The subscription read in onCreateGuarded is passed here, so it must already be set when
        // the menu is built.
        setupShowPositionValuesInBaseCurrency(itemsList, m_subscription);
        ActivityHelper.addPrivacyModeAction(this, itemsList);
        setupShowTradeLaunchpadConfigItem(itemsList);

        return itemsList;
    }
}
