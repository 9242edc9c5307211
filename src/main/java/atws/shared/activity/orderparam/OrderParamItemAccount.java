/*
 * Order-entry parameter that shows and edits the account or allocation an order is placed for. It
 * is backed by a drop-down whose items are the accounts found for the current order rules, or by a
 * chooser when the chooser is needed. With the on-demand account list feature on, it subscribes
 * allocation-data listeners: one finishes initialisation once all data arrives, and one handles
 * the latest name passed to applyModel that could not yet be resolved. Each selection goes through
 * setAccount, which stores the value, updates the holder's account values, the view listener and
 * the header visibility, then refreshes the view. A refresh that cannot find the selected account
 * retries on a Handler after 800 ms, and onCancel unsubscribes the listeners and removes the
 * pending retry.
 */
package atws.shared.activity.orderparam;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationDataListener;
import account.AllocationDataRequestManager;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import app.control.AllowedFeatures;
import app.control.Control;
import app.core.AppLog;
import app.order.OrderRulesResponse;
import app.order.QuoteView;
import atws.shared.localization.AppResources;
import atws.shared.accountchooser.ChooserMode;
import atws.shared.ui.component.AccountItemDecorator;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * UI control which provides the list of accounts or allocations to choose from.
 */
public class OrderParamItemAccount extends DropDownBase {
  /**
   * Posts and cancels retryRunnable; it is created at the end of the constructor.
   */
  private Handler handler;
  private final OrderEntryDataHolder holder;
  private final View accountSectionHeader;
  
  // completes init of the list of accounts or allocations
  private final AllocationDataListener initTask;
  // reception of the update of the list of accounts or sub-allocations
  private AllocationDataListener pendingUpdate;
  // forces the account chooser to be used
  private boolean forceChooser = false;
  // retries the refresh of the account selection
  private final Runnable retryRunnable = new Runnable() {
    @Override
    public void run() {
      // The retry flag is computed before the increment. With a reset count, the runs made at
      // counts 0 to 4 may reschedule themselves, and the run at count 5 passes false, so the
      // selection is applied instead of retried.
      refreshAccountSelection(retryCount < 5);
      retryCount++;
    }
  };
  // to retry few times if allocation is not found in the list
  private int retryCount = 0;
  
  // listens for sub-accounts and sub-models
  private final Runnable subAllocationsListener = new Runnable() {
    @Override
    public void run() {
      // Triggered through the allocation holder's listener for the sub-account and sub-model
      // requests made in setRules; it re-applies the selection without retry.
      refreshAccounts();
    }

    public String toString() {
      return "OrderParamItemAccount.subAllocationsListener";
    }
  };

  @Override
  protected void onSelectionChanged(Object oldValue, Object newValue) {
    // The generic Object callbacks of DropDownBase are narrowed to Account here and in the
    // overrides below, so a non-Account value throws ClassCastException.
    onSelectionChanged((Account) oldValue, (Account) newValue);
  }

  @Override
  public void assignValue(Object model) {
    setAccount((Account) model);
  }

  @Override
  protected Object parseText(String text) {
    // Text is resolved through findAccount and yields null when nothing matches.
    return findAccount(text);
  }

  @Override
  protected String formatValue(Object value) {
    return accountLabel((Account) value);
  }

  @Override
  public Object getValueNow() {
    return getAccount();
  }

  protected Object defaultItemForName(String name) {
    return defaultAccountForName(name);
  }

  public boolean isItemSelectable(Object item) {
    // isAccountSelectable here returns true for every account.
    return isAccountSelectable((Account) item);
  }
  
  public OrderParamItemAccount(OrderEntryDataHolder holder, OrderEntryView parent, EditRow.ValueListener valueListener) {
    // Starts with an empty item list; applyAccountSelection fills it through setItems.
    super(parent,
      new ArrayList<Account>(), parent.findViewById(AppResources.ViewIds.LinearLayoutAccHolder),
      AppResources.ViewIds.SpinnerAccount, AppResources.ViewIds.TextViewAccountValue, AppResources.ViewIds.SpinnerAccountLabel, valueListener);
    this.holder = holder;
    accountSectionHeader = parent.findViewById(AppResources.ViewIds.account_selector_section_header);
    // Rules may not be known yet, in which case an empty optional-account list decides the header
    // visibility.
    accountSectionHeader.setVisibility(isPrimaryChooserEnabled() ? View.VISIBLE : View.GONE);
    final View accountLabelView = UiUtils.findViewUpTree(accountSectionHeader, AppResources.ViewIds.acc_label);
    if (accountLabelView != null) {
      accountLabelView.setVisibility(View.GONE);
    }
    // Without the on-demand account list, initTask stays null, and startInitTask and onCancel skip
    // it.
    if (config().stopAuth().isOnDemandAccountListAllowed()) { // completes init
      initTask = new AllocationDataListener("OrderParamItemAccount") {
        protected void onAllDataReceived() {
          final Activity a = holder.getOrderView().getActivity();
          // Data can arrive after the screen is finishing or destroyed; in that case nothing is
          // refreshed.
          if (a.isDestroyed() || a.isFinishing()) {
            return;
          }
          // Reset so that the refresh below gets the full retry sequence.
          retryCount = 0;
          refreshAccountSelection(true);
          accountSectionHeader.setVisibility(isPrimaryChooserEnabled() ? View.VISIBLE : View.GONE);
          holder.refreshView();
        }
      };
      initTask.subscribe();
    } else {
      initTask = null;
    }
    handler = new Handler();
  }

  static Control config() {
    return Control.getInstance();
  }

  private void refreshAccountSelection(boolean allowRetry) {
    Account selectedAccount = getAccount();
    // There is nothing to reconcile without a current account or when the on-demand list is off.
    if (selectedAccount == null || !config().stopAuth().isOnDemandAccountListAllowed()) {
      return;
    }
    final OrderRulesResponse rules = getOrderRules();
    List<String> optAccounts = rules != null ? rules.getOptAccounts() : Collections.<String>emptyList();
    // Drops any queued retry so that at most one is pending.
    handler.removeCallbacks(retryRunnable);
    final List<Account> accounts = OrderSubscriptionLogic.findAccounts(rules);
    boolean accountFound = false;
    String allocationId = selectedAccount.getAllocationId();
    // The account with a matching allocation id replaces the selected one, so the list's own
    // instance is used; if several match, the last one wins.
    if (allocationId != null) { // take into account alloc id when selecting model account from the list.
      for(Account account : accounts) {
        if (allocationId.equals(account.getAllocationId())) {
          selectedAccount = account;
          accountFound = true;
        }
      }
    } else {
      // Without an allocation id, membership is decided by Account.equals through List.contains.
      accountFound = accounts.contains(selectedAccount);
    }
    // For example, if the selected account is missing and allowRetry is true, a retry is posted in
    // 800 ms and the selection stays as it is. With allowRetry false the code goes on to the
    // chooser check instead.
    if (!accountFound && allowRetry) {
      // schedule complete refresh of the list of accounts
      handler.postDelayed(retryRunnable, 800);
    }else if( isChooserNeeded() ) {
      // In chooser mode the possibly re-resolved account is set directly; otherwise the drop-down
      // list is rebuilt and the selection checked with retry allowed.
      setAccount(selectedAccount);
    } else {
      applyAccountSelection(true );
    }
  }

  /**
   * Subscribes the init task again if there is one.
   */
  public void startInitTask() {
    if (initTask != null) {
      initTask.subscribe();
    }
  }

  protected Account defaultAccountForName(String selectedAccountName) {
    return Account.ALL_ACCOUNT;
  }

  protected Account findAccount(String name) {
    final AllowedFeatures feat = config().stopAuth();
    // With FA or on-demand lists the lookup also matches an allocation key; otherwise it matches
    // only the name.
    final boolean lookPaperAccount = feat.isFaAllowed() || feat.isOnDemandAccountListAllowed();
    return lookPaperAccount ? AllocationDataHolder.findAllocationByKeyOrName(name) : AllocationDataHolder.findAllocationByName(name);
  }

  protected String accountLabel(Account account) {
    return account == null ? null : account.getDisplayName();
  }

  @Override
  public void applyModel(Object model) {
    Object name = model;
    // A QuoteView is reduced to its display name, which is then looked up as an account name.
    if (name instanceof QuoteView) {
      name = ((QuoteView) name).getDisplayName();
    }
    if (name instanceof Account) {
      setAccount((Account) name);
    } else if (name != null){
      // An unknown name is looked up again once all allocation data has arrived, but only when
      // on-demand lists are allowed.
      if (selectAccountByName(name.toString()) == null && config().stopAuth().isOnDemandAccountListAllowed()) {
        // Only one pending listener is kept. A new request replaces it, so the latest requested
        // name is the one selected when data arrives.
        if( pendingUpdate != null ) {
          pendingUpdate.unsubscribe();
        }
        final Object t = name;
        pendingUpdate = new AllocationDataListener("OrderParamItemAccount#update") {
          protected void onAllDataReceived() {
            selectAccountByName(t.toString());
          }
        };
        pendingUpdate.subscribe();
      }
    }
    // Runs in every branch, including a null model, with whatever account is now selected, which
    // may be null or unchanged.
    holder.getOrderView().addListener(getAccount());
  }

  private Account selectAccountByName(String name) {
    // Returns null and changes nothing when no account matches.
    final Account acc = findAccount(name);
    if (acc != null) {
      setAccount(acc);
      getViewHost().setListener(acc);
    }
    return acc;
  }

  @Override
  protected void setRules(OrderRulesResponse result) {
    super.setRules(result);
    List<String> optAccounts = result != null ? result.getOptAccounts() : Collections.<String>emptyList();
    final Control c = config();
    final AllocationDataHolder allocHolder = c.getAllocationHolder();
    // If the primary chooser can show for these optional accounts, the list is re-applied at once.
    // Otherwise, with on-demand lists, sub-accounts and sub-models are requested and
    // subAllocationsListener re-applies the list later.
    if (allocHolder.canShowFor(ChooserMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, optAccounts)) {
      refreshAccounts();
    }else if( c.stopAuth().isOnDemandAccountListAllowed() ) {
      // triggers the loading of sub-accounts and sub-models
      Account acc = getAccount();
      // The All pseudo-account is excluded, so no sub-allocations are requested for it.
      boolean hasAcc = acc != null && !Account.isAllAccount(acc);
      if( hasAcc && allocHolder.isSingleAccountWithSubAllocation() ) {
        allocHolder.getListener().subscribe(AllocationDataRequestManager.RequestType.SUB_ACCOUNTS, acc, subAllocationsListener);
      }
      if( hasAcc && !allocHolder.hasModelAllocations() ) {
        allocHolder.getListener().subscribe(AllocationDataRequestManager.RequestType.SUB_MODELS, acc, subAllocationsListener);
      }
    }
  }

  public void refreshAccounts() {
    applyAccountSelection(false);
  }

  public void applyAccountSelection(boolean allowRetry) {
    Account selectedAccount = getAccount();
    final Control c = config();
    if( selectedAccount == null ) {
      // Falls back to the app-wide selected account when none is set yet.
      selectedAccount = c.getSelectedAccount();
    }
    Account correctAcc = null;
    final OrderRulesResponse rules = getOrderRules();
    // In drop-down mode the accounts for the rules replace the items; in chooser mode the label is
    // shown and the current account is kept.
    if( !isChooserNeeded() ) {
      setLabelVisible(false);
      final List<Account> accounts = OrderSubscriptionLogic.findAccounts(rules);
      // select selectedAccount if nothing else
      if( selectedAccount != null && (!allowRetry || AppLog.isNullOrEmpty(accounts) || accounts.contains(selectedAccount) ))  {
        correctAcc = selectedAccount;
      } else {
        correctAcc = OrderSubscriptionLogic.selectAccount(accounts, selectedAccount);
      }
      if( !AppLog.areEqual(selectedAccount, correctAcc) ) {
        AppLog.logWithFlag(String.format("OrderParamItemAccount.postInit: ignoring default account %s since is out of range %s, selecting %s", selectedAccount, accounts, correctAcc ), true);
      }
      setItems(accounts);
    } else {
      setLabelVisible(true);
      correctAcc = selectedAccount;
    }
    setAccount(correctAcc);
    if( correctAcc != null ) {
      // setAccount already switches the listener when the value changed; this call also sets it
      // when the value did not change.
      getViewHost().setListener(correctAcc);
    }
  }

  /**
   * Update value
   */
  public void setAccount(Account account) {
    // The old value is captured so that the listener is switched only on an actual change, as
    // judged by AppLog.areEqual.
    Account old = getAccount();
    super.assignValue(account);
    holder.showAccountValuesAccount(account);
    syncSelection();
    if (!AppLog.areEqual(old, account)) {
      getViewHost().setListener(account);
    }
    final boolean primaryChooser = isPrimaryChooserEnabled();
    // Re-evaluated on every set because the order rules behind it may have changed.
    UiUtils.setVisibleOrGone(accountSectionHeader, primaryChooser);

    holder.refreshView();
  }

  @Override
  public void setItems (List items) {
    setItemList(items);
    final ArrayAdapter<Account> adapter = getAdapter();
    // clear still notifies because it runs before notifications are turned off. addAll then adds
    // the items without a redraw per item, and notifyDataSetChanged redraws once; in ArrayAdapter
    // it also turns automatic notification back on.
    adapter.clear();
    adapter.setNotifyOnChange(false);
    adapter.addAll(items);
    adapter.notifyDataSetChanged();
  }

  protected void onSelectionChanged(Account oldAccount, Account newAccount) {
    super.onSelectionChanged(oldAccount, newAccount);
    // After any selection change, the All pseudo-account is removed from the adapter, so it can no
    // longer be picked from the list.
    getAdapter().remove(Account.ALL_ACCOUNT);
    getAdapter().notifyDataSetChanged();
  }

  public Account getAccount() {
    return (Account) getValue();
  }

  @Override
  public void onCancel() {
    super.onCancel();
    config().getAllocationHolder().getListener().unsubscribe(subAllocationsListener);
    handler.removeCallbacks(retryRunnable);
    if (initTask != null) {
      initTask.unsubscribe();
    }
    if (pendingUpdate != null) {
      pendingUpdate.unsubscribe();
    }
  }

  protected boolean isInputEnabled() {
    boolean res = super.isEnabled();
    if(!res) return res;
    final OrderRulesResponse rules = getOrderRules();
    List<String> optAccounts = rules != null ? rules.getOptAccounts() : Collections.<String>emptyList();
    final Control c = config();
    final AllocationDataHolder allocHolder = c.getAllocationHolder();
    // Input is enabled only while the widget is enabled and the primary chooser cannot show for
    // the rules' optional accounts.
    res = !allocHolder.canShowFor( ChooserMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, optAccounts);
    return res; 
  }
  
  protected DropDownEditor.ItemAdapter createItemAdapter(Activity activity, List items, final DropDownEditor parent) {
    // The decorated adapter is used only when pending accounts exist.
    if( !config().hasPendingAccounts() ) {
      return super.createItemAdapter(activity, items, parent);
    }
    return new AccountAdapter(activity, AppResources.LayoutIds.order_entry_account_drop_down_item, AppResources.ViewIds.custom_combo_text, getItems(), parent);
  }
  
  protected DropDownEditor createSelector(DropDownEditor.DropDownHost p) {
    return new AccountSelector(this, p);
  }

  private static class AccountAdapter extends DropDownEditor.ItemAdapter<Account> {
    private final AccountItemDecorator itemView;
    public AccountAdapter(Context context, int resource, int textViewResourceId, List<Account> objects,
        DropDownEditor<Account> parent) {
      super(context, resource, textViewResourceId, objects, parent);
      itemView = new AccountItemDecorator(context);
    }
    
    public View getView(final int position, View convertView, ViewGroup parent) {
      final View view = super.getView(position, convertView, parent);
      final Account account = getItem(position);
      itemView.decorate(view, account);
      // Pending accounts are styled as disabled rows; a null item counts as enabled.
      boolean enabled = account == null ? true : !account.isPending(); 
      applyRowStyle(position, view, enabled);
      return view;
    }
  }

  protected ClickDialogController createHost(Activity activity) {
    ClickDialogController res = super.createHost(activity);
    res.attachListener(getRowView());
    return res;
  }

  protected void onEnabledChanged(boolean enabled) {
    super.onEnabledChanged(enabled);
    getRowView().setEnabled(!enabled);
  }
  
  /**
   * Forces the account chooser and refreshes the account selection.
   */
  public void setForceRefresh(boolean force) {
    // Setting forceChooser makes isChooserNeeded true, and resetting retryCount gives the refresh
    // its full retry sequence.
    forceChooser = force;
    retryCount = 0;
    refreshAccountSelection(true);
  }
  
  private boolean isChooserNeeded() {
    final OrderRulesResponse rules = getOrderRules();
    List<String> optAccounts = rules != null ? rules.getOptAccounts() : Collections.<String> emptyList();    
    // The chooser is needed when forced, when the primary chooser cannot show for the optional
    // accounts, or when isValid() holds.
    return forceChooser || !config().getAllocationHolder().canShowFor(ChooserMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, optAccounts) || isValid();
  }

  private boolean isPrimaryChooserEnabled() {
    final OrderRulesResponse rules = getOrderRules();
    List<String> optAccounts = rules != null ? rules.getOptAccounts() : Collections.<String> emptyList();    
    return config().getAllocationHolder().canShowFor(ChooserMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, optAccounts);
  }

  /**
   * @return whether selector can accept specified row view 
   */
  public boolean isAccountSelectable(Account account) {
    return true;
  }
}
