/*
 * Ties the pausable table to an AccountDataLogic that loads one account data type at a time. This
 * model is the screen the logic reports to, and through getDataSink and getStore it is also the
 * sink and the store of the logic's rows. Callers subscribe to load the current type and switch
 * types with setSelectedType. They pick the allocation account by index, which redraws the rows.
 */
package atws.shared.activity.account;

import android.widget.Toast;

import account.AccountAllocation;
import app.accountdata.AccountDataLogic;
import app.accountdata.AccountDataScreen;
import app.accountdata.AccountDataType;
import app.core.ExpiryData;
import app.table.RowProvider;
import app.table.TableModel;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.TableHolder;

import java.util.List;

/**
 * The rows of the account screen: the account data of the chosen type for the chosen account of
 * the allocation, as the account data logic loads them.
 */
public class AccountTableModel extends PausableTableModel implements AccountDataScreen {
    private final AccountDataLogic m_logic;

    public AccountTableModel(TableHolder holder) {
        // The row store starts on the first entry of ALL_TYPES.
        super(holder, new AccountDataLogic.AccountDataStore(AccountDataType.ALL_TYPES[0]));
        m_logic = new AccountDataLogic(this, true);
    }

    @Override
    public void runOnUi(Runnable runnable) {
        // Work the logic hands over is posted through the table model.
        post(runnable);
    }

    @Override
    public void showError(String error) {
        TableHolder holder = getListener();
        // Without a holder or activity, for example after detaching, the error is dropped instead
        // of toasted.
        if (holder != null && holder.getActivity() != null) {
            Toast.makeText(holder.getActivity(), error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public TableModel getDataSink() {
        return this;
    }

    @Override
    public RowProvider getStore() {
        return getProvider();
    }

    public void subscribe() {
        m_logic.loadAccountData(getCurrentType());
    }

    public void unsubscribe() {
        m_logic.unsubscribe();
    }

    public void setSelectedType(AccountDataType type) {
        m_logic.loadAccountData(type);
    }

    public AccountDataType getCurrentType() {
        return m_logic.getAccountType();
    }

    /**
     * The accounts whose data the current type has, by label.
     */
    public ExpiryData getExpiryData() {
        return m_logic.getColumnValues();
    }

    int getSelectedIndex() {
        return m_logic.getSelectedIndex();
    }

    void setSelectedIndex(int index) {
        m_logic.setSelectedIndex(index);
        // The logic only records the new index, so notifyRowsChanged is needed to redraw the rows
        // for the newly picked account.
        notifyRowsChanged();
    }

    public void addListener(AccountDataLogic.AccountDataListener listener) {
        m_logic.addListener(listener);
    }

    public void removeListener(AccountDataLogic.AccountDataListener listener) {
        m_logic.removeListener(listener);
    }

    public List<AccountAllocation.AccountEntry> getEntries() {
        return m_logic.getItems();
    }

    public String getSummary() {
        return m_logic.getTitle();
    }
}
