/*
 * Extends Callback with one method, onAccountsLoaded, which delivers banking, debit card merchant,
 * debit and direct deposit account data together with their availability flags.
 */
package AlvoVik;

import java.util.ArrayList;

public interface MigrationCallback extends Callback {
  /**
   * Called with the loaded account data.
   */
  void onAccountsLoaded(boolean bankingAvailable, ArrayList<AccountInfo> bankingAccounts,
      ArrayList<DebitCardMerchant> dcMerchants, boolean checkDepositAvailable,
      boolean directDepositAvailable, AccountInfo2[] debitAccounts,
      boolean directDepositFeatureEnabled, IbAccount[] directDepositAccounts);
}
