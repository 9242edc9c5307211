package atws.shared.activity.account;

import android.view.View;

import account.Account;
import account.AccountChangeListener;
import app.accountdata.AccountDataType;
import app.control.Control;
import app.core.AppLog;
import atws.shared.ui.component.AccountChoicerView;

/**
 * Switches the application to the account that the user picks and shows the pending-account
 * container while the picked account is not the active one yet.
 */
public class AccountSelectionLogic implements AccountChangeListener {
    private final View m_root;
    private final AccountChoicerView m_chooser;

    public static AccountSelectionLogic create(View container, AccountChoicerView chooser) {
        return new AccountSelectionLogic(container, chooser);
    }

    public AccountSelectionLogic(View root, AccountChoicerView chooser) {
        m_root = root;
        m_chooser = chooser;
        Control.getInstance().addAccountListener(this);
        // not the overridable hook: a subclass is not built yet here
        showPendingAccount();
    }

    public void selectAccount(Account account) {
        Control control = Control.getInstance();
        if (account == null || AppLog.isEqual(account, control.getSelectedAccount())) {
            return;
        }
        control.setPendingAccount(account);
        onAccountsChanged();
        AccountChoicerView.switchAccount(account, true, m_root.getContext());
    }

    @Override
    public void onAccountChanged(Account account) {
        if (m_root != null) {
            m_root.post(new Runnable() {
                @Override
                public void run() {
                    onAccountsChanged();
                }
            });
        }
    }

    protected void onAccountsChanged() {
        showPendingAccount();
    }

    private void showPendingAccount() {
        Control control = Control.getInstance();
        Account pending = control.getPendingAccountHint();
        boolean isPending = pending != null && !AppLog.isEqual(pending, control.getSelectedAccount());
        if (m_chooser != null) {
            // the pending-account container is the one handed in with the chooser
            m_root.setVisibility(isPending ? View.VISIBLE : View.GONE);
            m_chooser.selectedAccount(control.getPendingAccount());
        }
    }

    /**
     * While the data of the page's type loads, the page takes no account selection.
     */
    public void applyLoading(AccountDataType type, boolean loading) {
        if (m_root != null) {
            m_root.setEnabled(!loading);
        }
    }

    public void release() {
        Control.getInstance().removeAccountListener(this);
    }
}
