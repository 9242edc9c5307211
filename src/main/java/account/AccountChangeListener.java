/*
 * Callback contract for receiving an Account whose details have changed.
 */
package account;

public interface AccountChangeListener {
    void onAccountChanged(Account details);
}
