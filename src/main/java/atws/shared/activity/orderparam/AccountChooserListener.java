/*
 * Receives the chooser dialog's callbacks for the order-entry account selector. A chosen account
 * is passed on to the selector only if the selector's list model holds it; otherwise a warning is
 * logged. The chooser lists the order rules' optional account ids. When those are null or empty,
 * it lists each account found for the rules by its allocation id, or by its code when the id is
 * blank.
 */
package atws.shared.activity.orderparam;

import account.Account;
import app.core.AppLog;
import app.order.OrderRulesResponse;
import atws.shared.accountchooser.AccountChooserCallback;

import java.util.ArrayList;
import java.util.List;

class AccountChooserListener implements AccountChooserCallback {

  final AccountSelector selector;
  
  AccountChooserListener(AccountSelector selector) {
    this.selector = selector;
  }

  public void onAccountSelected(Account account) {
    // A negative position means the account is not in the drop-down's model, so the selection is
    // not applied.
    if( selector.getListAdapter().getPosition(account) >= 0 ) {
      selector.onAccountSelected(account);
    } else {
      AppLog.warn( String.format("OrderParamItemAccount: failed to select %s sine not found in spinner model ", account));
    }
  }

  public List<String> getChooserItems() {
    final OrderRulesResponse rules = selector.owner.getOrderRules();
    List<String> optAccounts = rules != null ? rules.getOptAccounts() : null;
    if (AppLog.isNullOrEmpty(optAccounts)) {
      optAccounts = new ArrayList<>();
      for(Account a: OrderSubscriptionLogic.findAccounts(rules)) {
        String id = a.getAllocationId();
        if( AppLog.isNullOrEmpty(id) ) {
          id = a.getCode();
        }
        optAccounts.add(id);
      }
    }
    return optAccounts;
  }

  public void onDismiss() {
    // noop
  }
}
