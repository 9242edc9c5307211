/*
 * Shows account data as swipeable pages, one per account data type, with account and
 * sub-allocation choosers above them. onCreateGuarded builds the pager through AccountPageAdapter
 * and adopts its shared AccountTableModel. It then creates an AccountSubscription over that model
 * if none is located, and registers a loading listener on the model. Binding, dialogs and menu
 * actions all act on the adapter of the current page, which accountAdapter() returns. The
 * subscription calls back into bindTable, addSubAllocationListener and updateSubAllocationChooser,
 * and the pager calls notifyColumnChange, so onCreateGuarded must run before any of them.
 */
package atws.activity.account;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.core.ExpiryData;

import atws.activity.base.NavigationRoot;
import atws.activity.base.ActivityMarker;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.account.AccountAdapter;
import atws.shared.activity.account.AccountSelectionLogic;
import atws.shared.activity.account.AccountTableModel;
import atws.shared.activity.base.ContentHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.config2.ConfigDialog;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.localization.AppResources;
import atws.shared.sso.AssoAuthenticator;
import atws.shared.ui.component.AccountChoicerHolder;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.SubAllocationChooserView;
import atws.shared.ui.component.ToggleGroup;
import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.ui.table.TableHolder;
import atws.shared.util.UiUtils;
import atws.ui.table.TableListActivity;
import atws.activityhelper.ActivityHelper;
import atws.app.ClientManager;

import account.Account;
import account.AccountChangeListener;
import account.AllocationDataHolder;

import app.accountdata.AccountDataLogic;
import app.accountdata.AccountDataType;
import app.control.Control;
import app.sso.SsoAction;

import java.util.ArrayList;
import java.util.List;

public class AccountActivity extends TableListActivity<AccountSubscription> implements NavigationRoot, ActivityMarker, ContentHost,
        PageConfigHost, ToggleGroup.ToggleListener<String> {

    /**
     * Switch-to chooser dialog while it is open; it is nulled when an item is picked, so onDestroy
     * only dismisses a dialog that is still showing.
     */
    private Dialog m_switchToDialog;
    /**
     * Time in milliseconds of the last accepted Manage action, used to drop repeated taps within
     * three seconds.
     */
    private long m_lastTimeOpenBrowser;
    /**
     * Located or created in onCreateGuarded; its table model is the one every page shares.
     */
    private AccountSubscription m_subscription;
    private ViewPager m_viewPager;
    private AccountPageAdapter m_pageAdapter;
    private AccountChoicerHolder m_accountChooser;
    private AccountChoicerHolder m_subAllocationChooser;

    /**
     * Menu items built on the first configItemsList call and returned unchanged afterwards.
     */
    private List<PageConfigItem<? extends Object>> m_pageConfigContexts;

    /**
     * Mirrors the table model's loading state into the current page's selection logic; type
     * changes need no action here.
     */
    private final AccountDataLogic.AccountDataListener m_accountDataTypeChangeListener = new AccountDataLogic.AccountDataListener() {
        @Override
        public void onTypeChanged(AccountDataType type) {
        }

        @Override
        public void onLoadingChanged(final boolean isLoading) {
            // The logic is taken from whichever page is current when the callback fires; a null
            // logic skips the update.
            final AccountSelectionLogic asl = accountAdapter().getSelectionLogic();
            if (asl != null) {
                // runOnUiThread runs at once when already on the UI thread and posts otherwise, so
                // the selection views are only touched from the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        asl.applyLoading(m_subscription.getTableModel().getCurrentType(), isLoading);
                    }
                });
            }
        }
    };

    @Override
    protected int customTitleLayoutId() {
        // The title layout depends on whether the activity was opened from the navigation menu;
        // otherwise it gets the back and search variant.
        return fromNavMenu() ? R.layout.window_title_privacy_3dot : R.layout.window_title_privacy_back_search_3dot;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.accountKey;
    }

    @Override
    protected BaseSubscription<?> getSubscription() {
        return m_subscription;
    }

    @Override
    protected BindableTableAdapter adapter() {
        return accountAdapter();
    }

    /**
     * Opening from the navigation menu decides three things together: root status here,
     * transparency below, and whether the menu button opens the menu or acts as back.
     */
    @Override
    public boolean isNavigationRoot() {
        return fromNavMenu();
    }

    @Override
    protected boolean isTransparent() {
        return !fromNavMenu();
    }

    @Override
    public void onNavMenuClick(View view) {
        if (fromNavMenu()) {
            super.onNavMenuClick(view);
        } else {
            onBackPressed();
        }
    }


    /**
     * Returns the adapter of the page the pager shows, so each caller acts on the visible data
     * type; needs m_viewPager and m_pageAdapter from onCreateGuarded.
     */
    private AccountAdapter accountAdapter() {
        return m_pageAdapter.getItem(m_viewPager.getCurrentItem());
    }


    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // A subscription already held under the account key is reused, and its table model is
        // handed to the pages so they keep its data.
        m_subscription = locateSubscription();

        AccountTableModel tableModel = m_subscription != null ? locateSubscription().getTableModel() : null;
        setContentView(R.layout.account_fl);
        m_viewPager = (ViewPager) findViewById(R.id.viewPager);
        m_pageAdapter = new AccountPageAdapter(this, tableModel);
        m_pageAdapter.setupWithViewPager(m_viewPager);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(m_viewPager);



        // Read back from the page adapter because, with no prior subscription, the adapter adopts
        // its first page's model, and the new subscription and listener must share that instance.
        tableModel = m_pageAdapter.getTableModel();

        // Passes the inverse of displayAccLabelForSingleUser, the same test
        // updateSubAllocationChooser checks before refreshing this chooser's visibility.
        m_accountChooser = AccountChoicerHolder.create(this, true, !displayAccLabelForSingleUser());
        ViewGroup accountSelectorContainer = (ViewGroup) findViewById(R.id.account_selector_container);
        m_accountChooser.addTo(accountSelectorContainer);

        m_subAllocationChooser = AccountChoicerHolder.createForLayout(this, R.layout.suballocation_selector, false, true, null, true);
        ViewGroup subAllocationSelectorContainer = (ViewGroup) findViewById(R.id.subAllocation_selector_container);
        m_subAllocationChooser.addTo(subAllocationSelectorContainer);

        // Created last so it can take the page adapter's model; its constructor registers it with
        // SubscriptionManager.
        if (m_subscription == null) {
            m_subscription = new AccountSubscription(createSubscriptionKey(), tableModel);
        }
        // Paired with removeListener in onDestroy.
        tableModel.addListener(m_accountDataTypeChangeListener);
    }


    /**
     * True only when the account data holder flag is set, the allocation holder is simple, and
     * there are model allocations, a single account with sub-allocation, or sub-accounts of the
     * selected account; any failing check gives false.
     */
    private static boolean displayAccLabelForSingleUser() {
        Control control = Control.getInstance();
        AllocationDataHolder allocationHolder = Control.getInstance().getAllocationHolder();
        boolean accountDataHolder = control.stopAuth().getAccountDataHolder();
        boolean result = false;
        if (accountDataHolder && allocationHolder.isSimple()) {
            result = allocationHolder.hasModelAllocations()
                    || allocationHolder.isSingleAccountWithSubAllocation()
                    || allocationHolder.hasSubAccount(control.getSelectedAccount());
        }
        return result;
    }

    @Override
    protected void onResumeGuarded() {
        // The choosers resume before the base class resumes and pause before it pauses.
        m_accountChooser.resume();
        m_subAllocationChooser.resume();
        super.onResumeGuarded();
    }

    @Override
    protected void onPause() {
        m_accountChooser.pause();
        m_subAllocationChooser.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An open switch-to dialog is dismissed here so it does not outlive the activity window.
        if (m_switchToDialog != null) {
            m_switchToDialog.dismiss();
            m_switchToDialog = null;
        }
        // Skipped if the page adapter was never built; otherwise every page's adapter is
        // destroyed.
        if (m_pageAdapter != null) {
            m_pageAdapter.destroy();
        }

        AccountTableModel tableModel = m_subscription != null ? m_subscription.getTableModel() : null;

        if (tableModel != null) {
            tableModel.removeListener(m_accountDataTypeChangeListener);
        }
    }



    @SuppressWarnings("unchecked")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);

        // configuration dialog
        if (id == 82) {
            ConfigDialog configDialog = (ConfigDialog) dialog;
            ArrayList<Pair<String, Boolean>> items = new ArrayList<Pair<String, Boolean>>();
            items.add(new Pair(AppResources.getString(R.string.MANAGE), ClientManager.getInstance().isFirstRun()));
            items.add(new Pair(AppResources.getString(R.string.SWITCH_TO), accountAdapter().getTableModel().getExpiryData().size() > 1));
            configDialog.setItems(items);
        }
    }

    @Override
    public void bindTable(ListView list, final TableHolder adapter) {
        // Binding marks the given adapter as selected; the no-argument overload passes the current
        // page's adapter.
        adapter.onSelected();
    }

    /**
     * Compares the id with each type's title and returns the first match, or null when none
     * matches.
     */
    private static AccountDataType findById(String id) {
        for (AccountDataType type : AccountDataType.ALL_TYPES) {
            if (type.getTitle().equals(id)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public void bindTable() {
        bindTable(getList(), adapter());
    }


    /**
     * Stores the current page's selected account in the subscription under the model's current
     * type, so PageSelectionListener can restore it later. The adapter is detached while this
     * happens and attached again afterwards.
     */
    protected void notifyColumnChange() {
        AccountAdapter adapter = accountAdapter();
        adapter.detach();
        String selectedAccount = adapter.getSelectedAccount();
        m_subscription.setSelectedAccount(selectedAccount);
        adapter.attach();
    }

    /**
     * Registers the subscription's listener on the sub-allocation chooser, then selects the given
     * account and syncs the chooser's adapter to it. Called from AccountSubscription.onBind with
     * the pending account.
     */
    public void addSubAllocationListener(AccountChangeListener listener, Account account) {
        AccountChoicerView choicerView = m_subAllocationChooser.getChoicerView();
        choicerView.addAccounListener(listener);
        choicerView.selectedAccount(account);
        choicerView.updateAdapterSelection();
    }

    /**
     * Called by the subscription when sub-allocation requests finish or the account changes. Both
     * refreshes are posted through BaseTwsPlatform.post rather than run inline, and the account
     * chooser is refreshed only when displayAccLabelForSingleUser holds.
     */
    public void updateSubAllocationChooser() {
        if (displayAccLabelForSingleUser()) {
            BaseTwsPlatform.post(new Runnable() {
                @Override
                public void run() {
                    m_accountChooser.updateVisibility();
                }
            });

        }
        if (m_subAllocationChooser != null) {
            // The cast requires the sub-allocation holder to hold a SubAllocationChooserView; the
            // view is read now and updated in the posted task.
            final  SubAllocationChooserView choiceView = (SubAllocationChooserView) m_subAllocationChooser.getChoicerView();
            BaseTwsPlatform.post(new Runnable() {
                @Override
                public void run() {
                    choiceView.updateAdapter();
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // privacy warning dialog
        if (id == 157) {
            // Shown by the Manage action in privacy mode; confirming runs the same account
            // management sign-on as the non-private path.
            return UiUtils.createPrivacyWarningDialog(this, new Runnable() {
                @Override
                public void run() {
                    AssoAuthenticator.authenticate(SsoAction.ACCT_MGMT, true);
                }
            });
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    public void onToggle(String id) {
        // The toggle id is a type title; the loading state is cleared before the subscription
        // switches the model's type.
        AccountDataType selectedType = findById(id);
        m_accountDataTypeChangeListener.onLoadingChanged(false);
        m_subscription.selectColumn(selectedType);
    }

    @Override
    public List<PageConfigItem<? extends Object>> configItemsList() {
        // Built once. The order is Manage, Switch To, currency conversion, close currency, close
        // all positions, a separator, then privacy mode.
        if (m_pageConfigContexts == null) {
            m_pageConfigContexts = new ArrayList<>();
            Runnable actionManage = new Runnable() {
                @Override
                public void run() {
                    long curTime = System.currentTimeMillis();
                    // A tap is accepted only if more than 3000 ms have passed since the last
                    // accepted one. With last = 10000, a tap at 12000 tests 10000 < 9000 and is
                    // ignored; a tap at 13500 tests 10000 < 10500, runs, and stores 13500.
                    if (m_lastTimeOpenBrowser < curTime - 3000) {
                        m_lastTimeOpenBrowser = curTime;

                        // In privacy mode the warning dialog is shown first, and its confirmation
                        // performs the authentication.
                        if (privacyMode()) {
                            showDialog(157);
                        } else {
                            AssoAuthenticator.authenticate(SsoAction.ACCT_MGMT, true);
                        }
                    }
                }
            };
            PageConfigItem<Object> managedItem = new PageConfigItem<Object>(AppResources.getString(R.string.MANAGE),
                    PageConfigItem.ItemType.ACTION, actionManage, null, "Manage");
            m_pageConfigContexts.add(managedItem);
            Runnable actionSwitchTo = new Runnable() {
                @Override
                public void run() {

                    AlertDialog.Builder builder = UiUtils.createAlertBuilder(AccountActivity.this);
                    builder.setCancelable(true).setTitle(AppResources.getString(R.string.SWITCH_TO));
                    final ExpiryData expiry = accountAdapter().getTableModel().getExpiryData();
                    // Lists the current page's expiry values, with the adapter's selected index
                    // checked.
                    builder.setSingleChoiceItems(expiry.getValues(), accountAdapter().getSelectedIndex(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            String selected = expiry.getValue(item);
                            // The picked value is upper-cased before it becomes the adapter's
                            // selection, then notifyColumnChange stores it in the subscription for
                            // this type. The field is nulled after dismissal so onDestroy does not
                            // dismiss the dialog again.
                            accountAdapter().setSelectedAccount(selected.toUpperCase());
                            notifyColumnChange();
                            m_switchToDialog.dismiss();
                            m_switchToDialog = null;
                        }
                    });
                    m_switchToDialog = builder.create();
                    m_switchToDialog.setCanceledOnTouchOutside(true);
                    m_switchToDialog.show();
                }
            };
            PageConfigItem<Object> switchToItem = new PageConfigItem<Object>(AppResources.getString(R.string.SWITCH_TO),
                    PageConfigItem.ItemType.ACTION, actionSwitchTo, null, "SwitchTo");
            m_pageConfigContexts.add(switchToItem);

            ActivityHelper.addConvertCurrencyAction(this, m_pageConfigContexts);
            ActivityHelper.addCloseCurrencyAction(this, m_pageConfigContexts, "clsacsh");
            ActivityHelper.addCloseAllPositionsAction(this, m_pageConfigContexts);
            PageConfigItem<Object> separator = new PageConfigItem<Object>(PageConfigItem.ItemType.SEPARATOR);
            m_pageConfigContexts.add(separator);
            ActivityHelper.addPrivacyModeAction(this, m_pageConfigContexts);
        }
        return m_pageConfigContexts;
    }

    @Override
    public Context context() {
        return this;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected int listId() {
        return R.id.account_list;
    }

}
