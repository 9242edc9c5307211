package account;

import app.control.Control;

/**
 * Runs {@link #onReady()} once an account is selected: at once when it already is, else when the
 * account arrives. unsubscribe stops the waiting.
 */
public abstract class AccountReadyTask implements AccountChangeListener {

    private final String m_name;
    private boolean m_subscribed;

    public AccountReadyTask(String name) {
        m_name = name;
    }

    protected abstract void onReady();

    public void subscribe() {
        Control control = Control.getInstance();
        if (control.getSelectedAccount() != null) {
            onReady();
        } else {
            m_subscribed = true;
            control.addAccountListener(this);
        }
    }

    public void unsubscribe() {
        if (m_subscribed) {
            m_subscribed = false;
            Control.getInstance().removeAccountListener(this);
        }
    }

    @Override
    public void onAccountChanged(Account account) {
        if (account != null && m_subscribed) {
            unsubscribe();
            onReady();
        }
    }

    @Override
    public String toString() {
        return m_name;
    }
}
