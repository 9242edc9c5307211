/*
 * Account chooser limited to the allocation list from AllocationDataHolder, and hidden while that
 * list is empty. updateAdapterSelection picks an account that is present in the adapter, falling
 * back from the current selection to the pending account from Control and then to the first item.
 * It reports a concrete account to the dialog listener, moving from an allocation member or parent
 * to the first account of its group or children. The dialog opens in the secondary sub-account
 * chooser mode with account switching turned off.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import account.Account;
import account.AllocationDataHolder;
import app.control.Control;
import app.core.AppLog;
import atws.shared.accountchooser.AccountChooserDialog;
import atws.shared.accountchooser.ChooserMode;
import atws.shared.util.UiUtils;

import java.util.List;

public class SubAllocationChooserView extends AccountChoicerView {

    public SubAllocationChooserView(Context context) {
        super(context);
        init(context, null);
    }

    public SubAllocationChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SubAllocationChooserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    protected Bundle createAllocationDialogBundle() {
        Bundle ret = super.createAllocationDialogBundle();
        ret.putString("expandable_allocation_display_mode", ChooserMode.SECONDARY_CHOOSER_WITH_SUB_ACCOUNTS.name());
        ret.putBoolean(AccountChooserDialog.changeAccountKey, false);
        return ret;
    }

    @Override
    public void updateAdapter() {
        super.updateAdapter();
        // Gone when the adapter has no items, visible otherwise.
        UiUtils.setVisibleOrGone(this, adapter().getCount() > 0);
    }

    @Override
    protected void showAllocationDialog() {
        // With an empty allocation list no dialog is shown; only an alert is logged.
        if (!AppLog.isEmpty(accounts())) {
            super.showAllocationDialog();
        } else {
            AppLog.logAlert("SubAllocationChooserView.showAllocationDialog: skipped due empty list");
        }
    }

    @Override
    public void updateAdapterSelection() {
        AccountAdapter adapter = adapter();
        Account account = selectedAccount();
        // Fallback runs when nothing is selected or the selection is not in the adapter.
        if (adapter != null && (account == null || adapter.getPosition(account) < 0)) {
            account = Control.getInstance().getPendingAccount();
            if (account == null || adapter.getPosition(account) < 0) {
                if (adapter.getCount() > 0) {
                    Account first = adapter.getItem(0);
                    AppLog.logWithFlag(String.format("SubAllocationChooserView.updateAdapterSelection: %s is outside of %s, selecting %s", account, adapter.getAccounts(), first), true);
                    account = first;
                } else {
                    // With an empty adapter, the unresolved account (null or not listed) is stored
                    // as the selection and nothing is reported below.
                    selectedAccount(account);
                }
            }

        }
        // The listener is told only about an account that the adapter contains.
        if (account != null && adapter.getPosition(account) >= 0) {
            Account toSet;
            // A member maps to the first account of its allocation group, a parent maps to its
            // first child, and a plain account maps to itself.
            if (account.isAllocationMember()) {
                toSet = account.getAllocationGroup().get(0);
            } else {
                if (account.isAllocationParent()) {
                    toSet = account.getAllocationChildren().get(0);
                } else {
                    toSet = account;
                }
            }
            if (!AppLog.hasChildOfType(account, toSet)) {
                AppLog.logWithFlag(String.format("SubAllocationChooserView.updateAdapterSelection: default account %s has children, selecting first child %s", account, toSet), true);
            }
            m_allocationDialogListener.onAccountSelected(toSet);
        }
    }


    @Override
    protected List<Account> accounts() {
        return AllocationDataHolder.getAllAllocations();
    }

    /**
     * Pausing only clears the selection; onResume rebuilds the adapter from the current allocation
     * list.
     */
    @Override
    public void onPause() {
        // Clear the currently selected account.
        selectedAccount(null);
    }

    @Override
    public void onResume() {
        updateAdapter();
    }
}
