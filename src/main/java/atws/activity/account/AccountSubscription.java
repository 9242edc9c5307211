/*
 * Keeps the account page's data flowing while the activity is subscribed, and gathers the
 * sub-accounts and sub-models of the selected account for the sub-allocation chooser. onSubscribed
 * starts the table model, listens for account changes, and starts a request tree. A non-model
 * account gets one sub-accounts and one sub-models request, and each finished sub-accounts request
 * starts both kinds for every sub-account not already pending. Pending requests live in two maps
 * keyed by account, and when both are empty the activity is told to refresh its chooser. One
 * selected account string is also kept per data type so pages can restore their choice.
 */
package atws.activity.account;

import account.Account;
import account.AccountChangeListener;
import account.AllocationDataRequestManager;
import account.AllocationDetailsHolder;

import app.core.AppLog;
import app.core.ExpiryData;
import app.core.Predicate;

import atws.app.SubscriptionManager;
import atws.shared.activity.account.AccountTableModel;
import atws.shared.activity.base.BaseSubscription;

import app.accountdata.AccountDataType;
import app.control.Control;

import java.util.HashMap;
import java.util.Map;

public class AccountSubscription extends BaseSubscription<AccountActivity> {
    private AccountTableModel tableModel;
    /**
     * Selected account per data type, written by setSelectedAccount under the model's current type
     * and read back when a page is selected.
     */
    private HashMap<AccountDataType, String> selectedAccounts = new HashMap<>();
    /**
     * Pending sub-accounts requests by account; an entry exists from construction until run or a
     * failed subscribe removes it.
     */
    private final Map<Account, SubAllocationRequest> subAccountRequests = new HashMap<Account, SubAllocationRequest>();
    private final Map<Account, SubAllocationRequest> subModelRequests = new HashMap<Account, SubAllocationRequest>();

    /**
     * When the selected account changes, the request tree is rebuilt for it and the chooser is
     * refreshed.
     */
    private final AccountChangeListener modelListener = new AccountChangeListener() {
        @Override
        public void onAccountChanged(Account account) {
            subscribeAccount(account);
            refreshSubAllocationChooser();
        }
    };

    private final AccountChangeListener subAccountListener = new AccountChangeListener() {
        @Override
        public void onAccountChanged(Account acct) {
            // A chooser pick updates the pending account and resubscribes everything only when it
            // differs from the pending account; reselecting the same account does nothing.
            Account currentSelected = app().getPendingAccount();
            if (!AppLog.areEqual(acct, currentSelected)) {
                app().setPendingAccount(acct);
                resubscribeAll();
            }
        }
    };
    private static Control app() {
        return Control.getInstance();
    }

    AccountTableModel getTableModel() {
        return tableModel;
    }

    public void subscribeAccount(Account account) {
        // Does nothing for a null account or when the account data holder flag is off. Otherwise
        // all pending requests are cancelled first, and a model account then gets no new ones.
        if (account != null && app().stopAuth().getAccountDataHolder()) {
            cancelSubAllocations();
            boolean isModel = account.getType().equals(AllocationDetailsHolder.AllocationType.MODEL);
            if (!isModel) {
                new SubAccountsRequest(account);
                new SubModelsRequest(account);
            }
        }
    }

    private void cancelSubAllocations() {
        // Each pending request is unsubscribed from the allocation listener before both maps are
        // emptied.
        if (app().stopAuth().getAccountDataHolder()) {
            for (SubAllocationRequest request : subAccountRequests.values()) {
                request.cancelRequest();
            }
            for (SubAllocationRequest request : subModelRequests.values()) {
                request.cancelRequest();
            }
            subAccountRequests.clear();
            subModelRequests.clear();
        }
    }

    @Override
    protected void onBind(AccountActivity activity) {
        activity.bindTable();
        // After binding, the sub-allocation chooser gets the listener and shows the pending
        // account.
        activity.addSubAllocationListener(subAccountListener, app().getPendingAccount());
    }

    @Override
    protected void onUnbind(AccountActivity activity) {
        activity.unbindTable();
    }

    @Override
    protected void onSubscribed() {
        // Starts the model, registers with SubscriptionManager, listens for account changes, and
        // requests the selected account's sub-allocations; onUnsubscribe undoes the model,
        // listener and requests.
        tableModel.subscribe();
        SubscriptionManager.addSubscription(this);
        Control control = app();
        control.addAccountListener(modelListener);
        subscribeAccount(control.getSelectedAccount());
    }

    @Override
    protected void onUnsubscribe() {
        tableModel.unsubscribe();
        app().removeAccountListener(modelListener);
        cancelSubAllocations();
    }

    public AccountSubscription(BaseSubscription.SubscriptionKey subscriptionKey, AccountTableModel tableModel) {
        super(subscriptionKey);
        this.tableModel = tableModel;
        SubscriptionManager.addSubscription(this);
    }

    void selectColumn(AccountDataType selectedType) {
        tableModel.setSelectedType(selectedType);
    }

    String getSelectedAccount(AccountDataType type) {
        return selectedAccounts.get(type);
    }

    /**
     * Returns the position of this type's saved account in the model's expiry data, never below 0.
     * No saved account or no expiry data gives 0, and any result at or below 0 also gives 0; a
     * saved account matched at position 1 gives 1.
     */
    int indexOfSelectedAccount(AccountDataType type) {
        String selectedAccount = getSelectedAccount(type);
        ExpiryData expiryData = tableModel.getExpiryData();
        int index = 0;
        boolean isNotNull = expiryData != null && selectedAccount != null;
        if (isNotNull) {
            index = expiryData.indexOf(new Predicate() {
                @Override
                public boolean test(Object o) {
                    return selectedAccount.equals(o);
                }
            });
        }
        return index <= 0 ? 0 : index;
    }

    void setSelectedAccount(String account) {
        selectedAccounts.put(tableModel.getCurrentType(), account);
    }


    /**
     * A request registers itself in its map and subscribes on construction, passing itself as the
     * Runnable, so creating one is enough to start it.
     */
    private abstract class SubAllocationRequest implements Runnable {
        protected final Account account;

        private SubAllocationRequest(Account account) {
            this.account = account;
            // The entry exists before sendRequest, so run or the failure callback can always find
            // it and remove it.
            getRequestMap().put(account, this);
            sendRequest();
        }

        protected abstract Map<Account, SubAllocationRequest> getRequestMap();

        protected abstract AllocationDataRequestManager.RequestType getRequestType();

        @Override
        public void run() {
            // Child requests are spawned before this one leaves its map, so the emptiness check
            // below cannot pass while sub-requests are outstanding. The chooser is therefore
            // refreshed once, when the last request of the tree finishes.
            fetchSubAllocations();
            getRequestMap().remove(account);
            // Unsubscribes this request once its result has been read.
            cancelRequest();
            if (subAccountRequests.isEmpty() && subModelRequests.isEmpty()) {
                refreshSubAllocationChooser();
            }
        }

        protected abstract void fetchSubAllocations();


        protected void sendRequest() {
            // A null account is logged and nothing is subscribed.
            if (account == null) {
                AppLog.logAlert(".AccountSubscription.requestSubAllocations failed since Account is null.");
                return;
            }
            Control.getInstance().getAllocationHolder().getListener().subscribe(getRequestType(), account,
                    this, new AllocationDataRequestManager.Callback() {
                        @Override
                        public void onResult(boolean success) {
                            if (!success) {
                                // A failed subscribe removes the entry, and run never comes, so
                                // the chooser is refreshed here once both maps are empty.
                                getRequestMap().remove(account);
                                if (subAccountRequests.isEmpty() && subModelRequests.isEmpty()) {
                                    refreshSubAllocationChooser();
                                }
                            }
                        }
                    });
        }

        private void cancelRequest() {
            Control.getInstance().getAllocationHolder().getListener().unsubscribe(this);
        }

        @Override
        public String toString() {
            return "AccountSubscription.requestSubAllocations-" + account;
        }

    }

    private class SubAccountsRequest extends SubAllocationRequest {
        private SubAccountsRequest(Account account) {
            super(account);
        }

        @Override
        protected Map<Account, SubAllocationRequest> getRequestMap() {
            return subAccountRequests;
        }

        @Override
        protected AllocationDataRequestManager.RequestType getRequestType() {
            return AllocationDataRequestManager.RequestType.SUB_ACCOUNTS;
        }

        @Override
        protected void fetchSubAllocations() {
            // Each sub-account gets a sub-models and a sub-accounts request unless one of that
            // kind is already pending, so an account reached twice is not requested twice at once.
            for (Account subAccount : Control.getInstance().getAllocationHolder().getSubAccounts(account)) {
                if (!subModelRequests.containsKey(subAccount)) {
                    new SubModelsRequest(subAccount);
                }
                if (!subAccountRequests.containsKey(subAccount)) {
                    new SubAccountsRequest(subAccount);
                }
            }
        }
    }

    /**
     * Its result needs no follow-up, so finishing only removes it from subModelRequests; these
     * requests are the leaves of the tree.
     */
    private class SubModelsRequest extends SubAllocationRequest {
        private SubModelsRequest(final Account model) {
            super(model);
        }

        @Override
        protected Map<Account, SubAllocationRequest> getRequestMap() {
            return subModelRequests;
        }

        @Override
        protected AllocationDataRequestManager.RequestType getRequestType() {
            return AllocationDataRequestManager.RequestType.SUB_MODELS;
        }

        @Override
        protected void fetchSubAllocations() {
            // nothing to do
        }
    }

    private void refreshSubAllocationChooser() {
        // Skipped when no activity is bound.
        final AccountActivity activity = getActivity();
        if (activity != null) {
            activity.updateSubAllocationChooser();
        }
    }
}
