/*
 * Adapts the shared account chooser dialog for order entry. The highlighted account is read from
 * the selector's owning order parameter. switchAccount only dismisses the dialog and never changes
 * an account itself.
 */
package atws.shared.activity.orderparam;

import account.Account;
import android.content.Context;
import android.os.Bundle;
import atws.shared.accountchooser.AccountChooserCallback;

class AccountChooserDialog extends atws.shared.accountchooser.AccountChooserDialog {

  final AccountSelector selector;
  
  AccountChooserDialog(AccountSelector selector, Context context, Bundle b, AccountChooserCallback callback) {
    super(context, b, callback);
    this.selector = selector;
  }
  
  @Override
  protected void switchAccount(Account newSelAcc) {
    dismiss();
  }

  @Override
  protected Account getSelectedAccount() {
    return selector.owner.getAccount();
  }  
}
