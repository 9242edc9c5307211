/*
 * Shows cash balances in a RecyclerView with an info row at position 0, then the unflagged
 * balances, then a header row and the flagged balances, but the header and flagged rows appear
 * only when there is at least one flagged balance. setCurrencies fills and sorts the two lists,
 * and asks the FlagLoader singleton for flag images. The listener registered in the constructor
 * redraws every row when a flag file arrives, so unregisterListener must be called when the
 * adapter is dropped. getItemCount, itemAt and indexOfCurrency all depend on this row layout and
 * must change together. Selection helpers work only on the unflagged list.
 */
package atws.activity.converter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.currency.cache.AvailableCurrenciesManager;
import app.currency.cache.CashBalance;
import app.remotefile.RemoteFileLoader;

import atws.app.R;
import atws.shared.flags.FlagLoader;
import atws.shared.localization.AppResources;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.TypedViewHolderAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CloseCurrenciesAdapter extends TypedViewHolderAdapter {

    /**
     * Any loaded file, whatever its arguments, redraws the whole list, so rows bound before their
     * flag image existed get bound again.
     */
    private final RemoteFileLoader.FileLoadListener changeListener = new RemoteFileLoader.FileLoadListener() {
        @Override
        public void onFileLoaded(String acp, String exchange) {
            notifyDataSetChanged();
        }
    };

    private final LayoutInflater inflater;

    /**
     * Unflagged balances, shown with checkboxes; flagged ones go to unsupportedCurrencies and are
     * shown without.
     */
    private ArrayList<CashBalance> supportedCurrencies;
    private ArrayList<CashBalance> unsupportedCurrencies;

    public CloseCurrenciesAdapter(Context context) {
        super(0, Integer.MAX_VALUE);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        supportedCurrencies = new ArrayList<>();
        unsupportedCurrencies = new ArrayList<>();
        // From here on the FlagLoader singleton holds a reference to this adapter until
        // unregisterListener removes it.
        FlagLoader.getInstance().addListener(changeListener);
    }

    @Override
    public int getItemCount() {
        // One extra row for the info row, and one more for the header when flagged balances exist.
        // Example: 3 unflagged and 2 flagged give 3+2+2 = 7 rows; 3 unflagged and none flagged
        // give 3+0+1 = 4.
        return supportedCurrencies.size()
                + unsupportedCurrencies.size()
                + (unsupportedCurrencies.isEmpty() ? 1 : 2);
    }

    /**
     * Maps an adapter position to a balance and returns null for the info row, the header row and
     * positions past the end. Example with 3 unflagged balances: position 4 becomes 3, which is
     * past the unflagged list and becomes 0 after subtracting 3, then -1 after the header step, so
     * it returns null for the header. Position 5 ends at index 0 of the flagged list.
     */
    protected CashBalance itemAt(int position) {
        position--; // First row is for info
        if (position < 0) {
            return null;
        }

        if (position < supportedCurrencies.size()) {
            return supportedCurrencies.get(position);
        }

        position -= supportedCurrencies.size();

        // One is for unsupported currencies header
        position--;
        if (position < 0) {
            return null;
        }

        if (position < unsupportedCurrencies.size()) {
            return unsupportedCurrencies.get(position);
        }

        return null;
    }

    /**
     * Inverse of itemAt, found through CashBalance equality. Example with 3 unflagged balances:
     * flagged index 1 gives 3+1+1+1 = 6, and itemAt(6) returns that same entry. Returns -1 when
     * the balance is in neither list.
     */
    public int indexOfCurrency(CashBalance balance) {
        int index = supportedCurrencies.indexOf(balance);
        if (index > -1) {
            return index + 1;
        }

        index = unsupportedCurrencies.indexOf(balance);
        if (index > -1) {
            return supportedCurrencies.size() + 1 + 1 + index;
        }

        return -1;
    }

    @Override
    public int positionOf(Object item) {
        // Any item that is not a CashBalance makes the cast throw ClassCastException.
        return indexOfCurrency((CashBalance) item);
    }

    @Override
    protected Object getItemAt(int position) {
        return itemAt(position);
    }

    /**
     * Type 0 is the info row, 1 the header (itemAt returns null past position 0), 2 an unflagged
     * balance and 3 a flagged balance. createTypedViewHolder must handle the same four values.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }

        CashBalance balance = itemAt(position);

        if (balance == null) {
            return 1;
        }

        if (balance.isFlagged()) {
            return 3;
        } else {
            return 2;
        }
    }

    /**
     * Unflagged balances get the checkable row holder and flagged ones the plain row. Any other
     * type throws.
     */
    public TypedViewHolder createTypedViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new InfoRowHolder(parent, inflater, this);
            case 1:
                return new UnsupportedHeaderHolder(parent, inflater, this);
            case 2:
                return new CheckableCurrencyRowHolder(parent, inflater, this, R.layout.close_currency_supported_row);
            case 3:
                return new CurrencyRowHolder(parent, inflater, this, R.layout.close_currency_unsupported_row);
            default:
                throw new IllegalArgumentException("CloseCurrenciesAdapter.onCreateViewHolder() is called with an unknown viewType = " + viewType);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTypedViewHolder(parent, viewType);
    }

    /**
     * Drops balances that carry the base flag or have no balance, then splits the rest by
     * isFlagged. Both lists are sorted by CashBalance's natural order. Flag images are requested
     * for every input balance, including the dropped ones.
     */
    public void setCurrencies(List<CashBalance> balances) {
        supportedCurrencies.clear();
        unsupportedCurrencies.clear();
        for (CashBalance balance: balances) {
            boolean valid = !balance.isBaseFlag() && balance.hasBalance();
            if (valid) {
                if (balance.isFlagged()) {
                    unsupportedCurrencies.add(balance);
                } else {
                    supportedCurrencies.add(balance);
                }
            }
        }

        Collections.sort(supportedCurrencies);
        Collections.sort(unsupportedCurrencies);

        for (CashBalance balance : balances) {
            FlagLoader.getInstance().loadFlag(FlagLoader.toPngName(balance.getName()));
        }

        notifyDataSetChanged();
    }

    /**
     * Returns a copy of the current selection without null or flagged entries, or null when
     * nothing has been selected; the adapter's own selection is left as it is. The loop runs from
     * the end so a removal does not shift entries still to be checked.
     */
    public ArrayList<CashBalance> clearSelectionMaps() {
        if (getSelectedItems() == null)
            return null;

        ArrayList<CashBalance> selected = new ArrayList<>(getSelectedItems());

        int i = selected.size() - 1;
        while (i >= 0) {
            if (selected.get(i) == null || selected.get(i).isFlagged()) {
                selected.remove(i);
            }
            
            i--;
        }

        return selected;
    }

    /**
     * Toggles selection. When every unflagged balance is already selected it clears the selection
     * and returns false. Otherwise it clears the selection first, so earlier picks are not kept,
     * then selects all unflagged balances and returns true.
     */
    public boolean deselectAll() {
        if (allSelected())  {
            setSelectedItems(null);
            return false;
        } else {
            setSelectedItems(null);
            setSelectedItems(supportedCurrencies);
            return true;
        }
    }

    /**
     * With no unflagged balances this is true whenever any selection list exists, because
     * containsAll of an empty list is true.
     */
    public boolean allSelected() {
        return getSelectedItems() != null && getSelectedItems().containsAll(supportedCurrencies);
    }

    public void unregisterListener() {
        FlagLoader.getInstance().removeListener(changeListener);
    }

    /**
     * Uses the info-row layout, but shows the secondary text with the base currency filled into
     * the message.
     */
    public static class UnsupportedHeaderHolder extends InfoRowHolder {

        public UnsupportedHeaderHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter) {
            super(parent, inflater, adapter);
        }

        @Override
        public void bindData(CashBalance data) {
            titleView.setText(R.string.UNSUPPORTED_CURRENCIES);
            textView.setVisibility(View.VISIBLE);
            String baseCurrency = AvailableCurrenciesManager.INSTANCE.getBaseCurrency();
            textView.setText(AppResources.getFormattedString(
                    R.string.UNSUPPORTED_CURRENCIES_INFO,
                    baseCurrency));
        }
    }

    /**
     * Ignores its data, because itemAt returns null for this row. It hides the secondary text that
     * the header subclass shows.
     */
    public static class InfoRowHolder extends TypedViewHolder<CashBalance> {

        protected TextView titleView;
        protected TextView textView;

        public InfoRowHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter) {
            super(inflater.inflate(R.layout.close_currency_info_row, parent, false), adapter);
            titleView = (TextView) itemView.findViewById(R.id.title);
            textView = (TextView) itemView.findViewById(R.id.text);
        }

        @Override
        public void bindData(CashBalance data) {
            titleView.setText(R.string.SELECT_CURRENCIES);
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * The flag bitmap is taken from whatever the FlagLoader holds at bind time; the adapter's
     * listener rebinds the row once a flag file loads. The balance is formatted with two decimals,
     * so 1234.5 shows as 1234.50 in the default locale's notation.
     */
    public static class CurrencyRowHolder extends TypedViewHolder<CashBalance> {

        private ImageView flagView;
        private TextView currencyNameView;
        private TextView balanceView;

        public CurrencyRowHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter, int layout) {
            super(inflater.inflate(layout, parent, false), adapter);
            flagView = (ImageView) itemView.findViewById(R.id.flag);
            currencyNameView = (TextView) itemView.findViewById(R.id.currency_name);
            balanceView = (TextView) itemView.findViewById(R.id.balance);
        }

        @Override
        public void bindData(CashBalance data) {
            FlagLoader flagLoader = FlagLoader.getInstance();
            flagView.setImageBitmap(flagLoader.getFlag(FlagLoader.toPngName(data.getName())));
            currencyNameView.setText(data.getName());
            balanceView.setText(String.format("%.2f", data.getBalance()));
        }
    }

    /**
     * Keeps the checkbox equal to the row's selection, reading the activated state on bind and
     * following setSelected afterwards.
     */
    public static class CheckableCurrencyRowHolder extends CurrencyRowHolder {

        private CheckBox checkBox;

        public CheckableCurrencyRowHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter, int layout) {
            super(parent, inflater, adapter, layout);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        }

        @Override
        public void bindData(CashBalance data) {
            super.bindData(data);
            checkBox.setChecked(itemView.isActivated());
        }

        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            checkBox.setChecked(selected);
        }
    }
}
