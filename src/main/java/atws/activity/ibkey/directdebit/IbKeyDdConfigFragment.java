/*
 * Lists Direct Debit accounts in a vertical list with dividers and reports the tapped account,
 * with its row view, to the listener. Accounts can be supplied before or after attach. setAccounts
 * keeps them in m_accounts, onAttach builds the adapter from whatever is stored, and later calls
 * push them straight to the adapter.
 */
package atws.activity.ibkey.directdebit;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.directdebit.DirectDebitAccount;
import atws.shared.ui.SelectableAdapter;

/**
 * Fragment that represents a configuration dialog for a Direct Debit requests.
 */
public class IbKeyDdConfigFragment extends IbKeyBaseFragment {

    /**
     * The functional interface to delegate user interaction handling back to the owner activity.
     */
    interface ConfigListener {
        void onAccountSelected(DirectDebitAccount account, View anchor);
    }

    private ConfigListener m_listener;
    private AccountAdapter m_accountAdapter;
    private DirectDebitAccount[] m_accounts;

    @Override
    protected int getTitleTextResId() {
        return R.string.IBKEY_DIRECTDEBIT_CONFIG_TITLE;
    }

    public void setOnIbKeyDirectDebitConfigFragmentListener(ConfigListener listener) {
        m_listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The adapter is built only once and kept across detach and re-attach, so each new view
        // reuses it.
        if (m_accountAdapter == null) {
            m_accountAdapter = m_accounts != null
                    ? new AccountAdapter(context, m_accounts)
                    : new AccountAdapter(context);
            m_accountAdapter.setClickListener(new SelectableAdapter.OnItemClickListener<DirectDebitAccount>() {
                @Override
                public void onItemClick(SelectableAdapter adapter, DirectDebitAccount account,
                                        View view) {
                    // A null account is never forwarded.
                    if (m_listener != null && account != null) {
                        m_listener.onAccountSelected(account, view);
                    }
                }
            });
        }
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater,
                                       ViewGroup container,
                                       Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ibkey_directdebit_config_fragment, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.accountRecyclerView);
        // Fixed size tells the RecyclerView that item changes do not alter its own dimensions.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager lm = new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(lm);
        // The adapter was created in onAttach, which runs before the view is created.
        recyclerView.setAdapter(m_accountAdapter);
        recyclerView.addItemDecoration(
                new DividerItemDecoration(container.getContext(), lm.getOrientation()));
        return view;
    }

    public void setAccounts(DirectDebitAccount accounts[]) {
        // The array is kept so that an adapter created later in onAttach starts with it.
        m_accounts = accounts;
        if (m_accountAdapter != null) {
            m_accountAdapter.setAccounts(m_accounts);
        }
    }
}
