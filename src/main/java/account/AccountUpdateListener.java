/*
 * Extends the account-change callback with a separate account-updated notification.
 */
package account;

public interface AccountUpdateListener extends AccountChangeListener {

    void onAccountUpdated(Account account);

}
