/*
 * Presents a list of accounts in a spinner backed by an account choicer view, and matches accounts
 * by display name when parsing text. Selecting an account sets the spinner value, then pushes the
 * same account to the choicer view and refreshes that view's adapter. applyModel takes a name from
 * a quote view or an alert, falls back to an allocation lookup by name, and selects the result.
 * The static factory configures the choicer and attaches it to the parent before it builds the
 * spinner.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationDetailsHolder;
import alerts2.AlertInfo;
import app.order.QuoteView;
import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.ui.component.AccountChoicerHolder;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.AccountItemDecorator;

import java.util.ArrayList;
import java.util.List;

public class AccountSpinner extends SpinnerEditor {
  /**
   * Holds the choicer view shown for this row; its visibility follows the enabled state.
   */
  private final AccountChoicerHolder accountChoicer;

  @Override
  public void setValue(Object item) {
    selectAccount((Account) item);
  }

  @Override
  protected Object parseText(String value) {
    return findAccountByName(value);
  }

  @Override
  protected String formatValue(Object o) {
    return accountName((Account) o);
  }

  public AccountSpinner(Activity activity, ArrayList<Account> accounts, final View parent, int combo, int label, EditRow.ValueListener listener, AccountChoicerHolder _accountChoicer) {
    super(activity, accounts, parent, combo, label, listener);
    accountChoicer = _accountChoicer;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  protected ItemAdapter createAdapter(final Activity activity, List items) {
    // Each drop-down row is built by the default adapter first and then decorated with the details
    // of its account.
    ItemAdapter adapter = new ItemAdapter(activity, LayoutIds.custom_combo_text, ViewIds.custom_combo_text, items) {
      private final AccountItemDecorator binder = new AccountItemDecorator(activity);

      @Override
      public View getDropDownView(int position, View row, ViewGroup parent) {
        row = super.getDropDownView(position, row, parent);
        binder.decorate(row, (Account) getItem(position));
        return row;
      }
    };
    adapter.setDropDownViewResource(LayoutIds.drop_down_with_extra_text_item);
    return adapter;
  }

  protected Account findAccountByName(String accountName) {
    // A linear scan by display name: the first match wins, and null means no item matched.
    for (Object item : getItems()) {
      Account account = (Account) item;
      if (account.getDisplayName().equals(accountName)) {
        return account;
      }
    }
    return null;
  }

  protected String accountName(Account account) {
    return account.getDisplayName();
  }

  @Override
  public void applyModel(Object value) {
    Object itemToAdd;
    if (value instanceof QuoteView) {
      itemToAdd = ((QuoteView) value).getDisplayName();
    } else if (value instanceof AlertInfo) {
      itemToAdd = ((AlertInfo) value).getValue();
    } else {
      itemToAdd = null;
    }
    // An extracted Account is selected directly, while any other non-null value goes through the
    // name lookups.
    if (itemToAdd instanceof Account) {
      selectAccount((Account) itemToAdd);
    } else if (itemToAdd != null) {
      String itemValue = itemToAdd.toString();
      // A name that matches no spinner item is looked up among allocations by name, and the result
      // is selected even if it is null.
      Account acc = findAccountByName(itemValue);
      if (acc == null) {
        acc = AllocationDataHolder.findAllocationByLookup(itemValue, AllocationDetailsHolder.MatchBy.NAME);
      }
      selectAccount(acc);
    }
  }

  public void selectAccount(Account account) {
    // The spinner value is set before the choicer view is updated, so that both show the same
    // account.
    super.setValue(account);
    ((AccountChoicerView) getEditView()).selectedAccount(account);
    ((AccountChoicerView) getEditView()).updateAdapter();
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onEnabledChanged(boolean enabled) {
    super.onEnabledChanged(enabled);
    if (enabled) {
      accountChoicer.updateVisibility();
    } else {
      // Disabling hides the account label directly instead of recomputing the choicer's
      // visibility.
      AccountChoicerHolder.hideAccountLabel(accountChoicer.getChoicerView());
    }
  }

  public static AccountSpinner create(Activity activity, ArrayList<Account> accounts, ViewGroup parent) {
    AccountChoicerHolder accountChoicer = AccountChoicerHolder.create(activity);
    AccountChoicerView choicer = accountChoicer.getChoicerView();
    // Configures the choicer view for this row before it is added to the parent.
    choicer.showAllocations(20L);
    choicer.changeAccount(false);
    choicer.respectPrivacyMode(false);
    choicer.updateAdapter();
    accountChoicer.addTo(parent);
    // The row is built with a no-op value listener.
    return new AccountSpinner(activity, accounts, parent, ViewIds.acc_spinner, ViewIds.acc_label, EditRow.ValueListener.NO_OP, accountChoicer);
  }
}
