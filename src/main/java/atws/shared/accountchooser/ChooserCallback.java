package atws.shared.accountchooser;

import account.Account;

import java.util.List;

/**
 * Callback of AccountChooserDialog: the accounts that it offers, the account picked and the
 * closing of the dialog.
 */
public interface ChooserCallback {
    void onAccountSelected(Account account);

    List<String> getAccountCodes();

    void onClosed();
}
