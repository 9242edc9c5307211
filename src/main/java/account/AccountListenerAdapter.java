/*
 * Gives empty account update and change callbacks, so subclasses override only what they need.
 */
package account;

public abstract class AccountListenerAdapter implements CompletionListener, AccountUpdateListener {
    @Override
    public void onAccountUpdated(Account selected) {

    }

    @Override
    public void onAccountChanged(Account account) {

    }
}
