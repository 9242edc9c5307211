package atws.shared.activity.account;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.core.ExpiryData;
import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.ui.table.PausableTableModel;

/**
 * One page of the account screen: the list of the account data of one type, and the header that
 * shows which account of the allocation the data is for, or the chooser among them.
 */
public class AccountAdapter extends BindableTableAdapter {
    private final AccountSelectionLogic m_selectionLogic;
    private ViewSwitcher m_switcher;
    private View m_column1;
    private boolean m_multiple;

    /**
     * With no table model given, the adapter builds its own.
     */
    public AccountAdapter(Activity activity, View rootView, AccountTableModel tableModel, AccountRowFactory rowFactory, int layoutId) {
        super(activity, tableModel, layoutId, rowFactory);
        m_selectionLogic = new AccountSelectionLogic(rootView, null);
    }

    @Override
    protected PausableTableModel createHelper(BindableTableAdapter adapter) {
        return new AccountTableModel(adapter);
    }

    public AccountTableModel getTableModel() {
        return (AccountTableModel) getHelper();
    }

    public AccountSelectionLogic getSelectionLogic() {
        return m_selectionLogic;
    }

    public void attach() {
        bind();
    }

    public void detach() {
        unbind();
    }

    public int getSelectedIndex() {
        return getTableModel().getSelectedIndex();
    }

    public void setSelectedIndex(int index) {
        getTableModel().setSelectedIndex(index);
        updateAccountHeader();
    }

    /**
     * The label of the account whose data is shown, or null when the type has none.
     */
    public String getSelectedAccount() {
        ExpiryData labels = getTableModel().getExpiryData();
        int index = getSelectedIndex();
        return labels != null && index < labels.size() ? labels.getValue(index) : null;
    }

    public void setSelectedAccount(String account) {
        ExpiryData labels = getTableModel().getExpiryData();
        for (int i = 0; labels != null && i < labels.size(); i++) {
            if (labels.getValue(i).equalsIgnoreCase(account)) {
                setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Switches the header between the account shown and the chooser among the accounts.
     */
    public void toggleMultiple() {
        m_multiple = !m_multiple;
        updateAccountHeader();
    }

    public void bindSwitcher(ViewSwitcher switcher, LinearLayout column1Group, View column1) {
        m_switcher = switcher;
        m_column1 = column1;
        updateAccountHeader();
    }

    @Override
    protected void onBeforeNotify() {
        super.onBeforeNotify();
        updateAccountHeader();
    }

    private void updateAccountHeader() {
        if (m_switcher != null) {
            m_switcher.setDisplayedChild(m_multiple ? 1 : 0);
        }
        if (m_column1 instanceof TextView) {
            String account = getSelectedAccount();
            ((TextView) m_column1).setText(account != null ? account : "");
        }
    }

    public void onSelected() {
        bind();
        updateAccountHeader();
    }

    public void onDeselected() {
        unbind();
    }

    public void release() {
        m_switcher = null;
        m_column1 = null;
    }

    public void destroy() {
        release();
        m_selectionLogic.release();
    }
}
