/*
 * Drop-down editor for the account order parameter that keeps no selection state of its own: it
 * reads and writes the owning OrderParamItemAccount. An inline change and a pick from the chooser
 * dialog it opens both end in onAccountSelected. That method points the owner's view listener at
 * the account, stores the account on the owner, and then notifies the owner with the previous and
 * the new account. Its measured width grows when pending accounts can occur, so the pending marker
 * fits.
 */
package atws.shared.activity.orderparam;

import account.Account;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import app.core.AppLog;
import atws.shared.localization.AppResources;
import atws.shared.accountchooser.AccountChooserCallback;
import atws.shared.accountchooser.ChooserMode;
import atws.shared.util.ExpandedTouchDelegate;

class AccountSelector extends DropDownEditor<Account> {

  final OrderParamItemAccount owner;
  
  AccountSelector(OrderParamItemAccount owner, DropDownEditor.DropDownHost p) {
    super(p);
    this.owner = owner;
  }
  
  protected void onSelectionChanged(Account oldAccount, Account newAccount) {
    onAccountSelected(newAccount);
  }

  protected int measureWidth() {
    int res = super.measureWidth();
    // make space for "pending"
    if( OrderParamItemAccount.config().hasPendingAccounts() ) {
      String pendingText = atws.shared.localization.AppResources.getString(AppResources.StringIds.PENDING);
      // Adds 80% of the rendered width of the pending text, truncated: for example, a 50-pixel
      // label widens the field by 40 pixels.
      res += (int)(getTextPaint().measureText(pendingText)*0.8);
    }
    return res;
  }

  protected void openDialog(Activity activity, View parent) {
    final Bundle b = new Bundle();
    // Opens the dialog in the order-placement chooser mode with its send-change, change-account
    // and privacy-mode flags cleared; picks are reported through the AccountChooserListener
    // created below.
    b.putBoolean(AccountChooserDialog.sendAccountChangeRequestKey, false);
    b.putBoolean(AccountChooserDialog.changeAccountKey, false);
    b.putString("expandable_allocation_display_mode", ChooserMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT.name());
    b.putBoolean(AccountChooserDialog.respectPrivacyModeKey, false );
    final AccountChooserCallback callback = new AccountChooserListener(this);
    final AccountChooserDialog dialog = new AccountChooserDialog(this, activity, b, callback );
    setDialog( dialog );
    dialog.show();
  }

  void onAccountSelected(final Account account) {
    // The old account is read before setAccount replaces it, so the owner can be told what
    // changed.
    final Account oldAcc = owner.getAccount();
    owner.getViewHost().setListener(account);
    owner.setAccount(account);
    owner.onSelectionChanged(oldAcc, account);
    AppLog.info("OrderParamItemAccount.onAccountSelected " + account);
  }

  public ExpandedTouchDelegate getTouchDelegate() {
    return null;
  }
}
