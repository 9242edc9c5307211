/*
 * Feeds a RecyclerView with one row per direct-debit account, followed by a single footer row.
 * Position and view type share one rule: the position equal to the list size is the footer. At
 * that position getItemViewType returns 1, getAccount returns null and createTypedViewHolder
 * builds a FooterViewHolder. Account rows show the display name and an enroll switch whose toggles
 * are forwarded as clicks on the row. setAccounts swaps the backing list and redraws every row.
 */
package atws.activity.ibkey.directdebit;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import atws.app.R;
import atws.directdebit.DirectDebitAccount;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.TypedViewHolderAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AccountAdapter extends TypedViewHolderAdapter {
    private final LayoutInflater inflater;
    /**
     * Replaced wholesale by setAccounts rather than changed in place; when built from an array it
     * is the fixed-size list view returned by Arrays.asList.
     */
    private List<DirectDebitAccount> accounts;

    @Override
    public int positionOf(Object o) {
        // Returns -1 for an account that is not in the list; an argument of any other type fails
        // the cast.
        return indexOfAccount((DirectDebitAccount)o);
    }

    @Override
    protected Object getItemAt(int position) {
        return getAccount(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createTypedViewHolder(viewGroup, viewType);
    }

    public AccountAdapter(Context context) {
        this(context, Collections.<DirectDebitAccount>emptyList());
    }

    public AccountAdapter(Context context, DirectDebitAccount[] accounts) {
        this(context, Arrays.asList(accounts));
    }

    public AccountAdapter(Context context, List<DirectDebitAccount> accounts) {
        super(0, 0);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.accounts = accounts;
    }

    // one extra item for the footer
    @Override
    public int getItemCount() {
        // With three accounts this returns 4, and position 3 is the footer.
        return accounts.size() + 1;
    }

    protected DirectDebitAccount getAccount(int position) {
        // Null marks the footer position, so the footer holder is bound with null; a position past
        // the footer still reaches the list and throws.
        return (accounts.size() == position) ? null : accounts.get(position);
    }

    public int indexOfAccount(DirectDebitAccount account) {
        return accounts.indexOf(account);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the footer and type 0 an account; createTypedViewHolder must use the same
        // numbering.
        return (accounts.size() == position) ? 1 : 0;
    }

    public TypedViewHolder createTypedViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case 0: return new AccountViewHolder(viewGroup, inflater, this);
            case 1: return new FooterViewHolder(viewGroup, inflater, this);
            default: throw new IllegalArgumentException("IbKeyDdAccountAdapter.onCreateViewHolder() is called with an unknown viewType = " + viewType);
        }
    }

    public static class AccountViewHolder extends TypedViewHolder<DirectDebitAccount> {
        private final TextView titleView;
        private final SwitchCompat enrollSwitch;
        /**
         * Turns a user toggle of the switch into a click on the whole row, so toggling and tapping
         * the row reach the same click handling.
         */
        private final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                itemView.performClick();
            }
        };

        public AccountViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter) {
            super(inflater.inflate(R.layout.ibkey_directdebit_recyclerview_account_config, parent, false), adapter);
            titleView = (TextView) itemView.findViewById(R.id.titleTextView);
            enrollSwitch = (SwitchCompat)itemView.findViewById(R.id.enrollSwitch);
            enrollSwitch.setOnCheckedChangeListener(checkListener);
        }

        @Override
        public void bindData(DirectDebitAccount account) {
            titleView.setText(account.getDisplayName());
            // Detaching the listener first keeps setChecked from firing a row click when a
            // recycled holder is rebound to another account's state.
            enrollSwitch.setOnCheckedChangeListener(null);
            enrollSwitch.setChecked(account.isActive());
            enrollSwitch.setOnCheckedChangeListener(checkListener);
        }
    }

    public static class FooterViewHolder extends TypedViewHolder<DirectDebitAccount> {
        public FooterViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter) {
            super(inflater.inflate(R.layout.ibkey_directdebit_recyclerview_footer, parent, false), adapter);
        }

        @Override
        public void bindData(DirectDebitAccount account) {}
    }

    public void setAccounts(DirectDebitAccount[] accounts) {
        setAccounts(Arrays.asList(accounts));
    }

    public void setAccounts(List<DirectDebitAccount> accounts) {
        this.accounts = accounts;
        // Does a full refresh because the new list may differ in size and order; the footer
        // position follows from the new size.
        notifyDataSetChanged();
    }
}
