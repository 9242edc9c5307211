/*
 * Feeds a currency spinner from cash balances: position 0 is a header that cannot be chosen, and
 * position n shows the (n - 1)th balance after sorting. setCurrencies copies and sorts the
 * balances, records the longest formatted balance so that every row's balance column gets the same
 * minimum width, and requests each currency's flag from the shared flag loader. A listener
 * registered with that loader redraws the list whenever a flag file arrives, and
 * unregisterListener removes it again. The closed spinner reuses the dropdown rows with the
 * balance and the title hidden.
 */
package atws.activity.converter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.NumberFormats;

import app.currency.cache.CashBalance;

import app.remotefile.RemoteFileLoader;

import atws.app.R;
import atws.shared.flags.FlagLoader;
import atws.shared.localization.AppResources;
import atws.shared.ui.component.FormattedTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class CurrencyAdapter extends BaseAdapter {

    // Base currency first, then currencies with a balance, then the rest; ties by name.
    private static final Comparator<CashBalance> CURRENCY_ORDER = new Comparator<CashBalance>() {
        @Override public int compare(CashBalance t1, CashBalance t2) {
            return compareBalances(t1, t2);
        }

        public int compareBalances(CashBalance left, CashBalance right) {
            // A base-flag entry on either side settles the order before balances or names are
            // compared.
            if (left.isBaseFlag() || right.isBaseFlag()) {
                return left.isBaseFlag() ? -1 : 1;
            }

            if (left.hasBalance() && right.hasBalance()) {
                return left.getName().compareTo(right.getName());
            } else if (left.hasBalance()) {
                return -1;
            } else if (right.hasBalance()) {
                return 1;
            } else {
                return left.getName().compareTo(right.getName());
            }
        }
    };

    /**
     * Longest formatted balance by character count; each row measures it to size its balance
     * column.
     */
    private String widestText;
    private final LayoutInflater inflater;

    /**
     * Sorted copy of the last setCurrencies input; list index i appears at adapter position i + 1.
     */
    ArrayList<CashBalance> currencies;

    /**
     * bind fetches the flag bitmap from the loader each time a row is drawn, so a redraw picks up
     * newly loaded flags.
     */
    private final RemoteFileLoader.FileLoadListener fileListener = new RemoteFileLoader.FileLoadListener() {
        @Override public void onFileLoaded(String filename, String path) {
            notifyDataSetChanged();
        }
    };

    private final int padding;

    CurrencyAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        currencies = new ArrayList<>();

        padding = AppResources.getDimensionPixels(R.dimen.general_small_gap);

        // Paired with unregisterListener, which removes this listener.
        FlagLoader.getInstance().addListener(fileListener);
    }

    public void setCurrencies(Collection<CashBalance> currencies) {
        // Copying keeps later changes to the caller's collection out of the adapter.
        this.currencies = new ArrayList<>(currencies);

        Collections.sort(this.currencies, CURRENCY_ORDER);

        // Reset so that only the new list counts; an empty list leaves it empty.
        widestText = "";

        for (CashBalance item : this.currencies) {

            String item2String = NumberFormats.priceFormat.format(item.getBalance());

            if (item2String.length() > widestText.length()) {
                widestText = item2String;
            }

            // A flag that finishes loading later triggers fileListener and a redraw.
            FlagLoader.getInstance().loadFlag(FlagLoader.toPngName(item.getName()));
        }

        notifyDataSetChanged();
    }

    @Override public int getCount() {
        // One extra position for the header.
        return currencies.size() + 1;
    }

    @Override public boolean isEnabled(int position) {
        return position != 0;
    }

    @Override public Object getItem(int position) {
        // The header position yields null; the others map to list index position - 1.
        return position > 0 ? currencies.get(position - 1) : null;
    }

    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View view = getDropDownView(position, convertView, parent);

        View balance = view.findViewById(R.id.balance);
        balance.setVisibility(View.GONE);

        TextView title = (TextView) view.findViewById(R.id.title);
        // If the row has a title view, it gets one character and is made invisible, so it keeps a
        // line's height without showing text; otherwise the row gets small top and bottom padding.
        if (title != null) {
            title.setText("A");
            title.setVisibility(View.INVISIBLE);
        } else {
            view.setPadding(view.getPaddingStart(), padding, view.getPaddingEnd(), padding);
        }

        return view;
    }

    @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // The header is inflated anew on each call and never recycled.
            return inflater.inflate(R.layout.currency_adapter_dropdown_header_item, parent, false);
        } else {
            View view;
            CurrencyItemHolder holder;

            // A recycled view without a tag, such as a header, has no holder, so a new item row is
            // inflated.
            if (convertView == null || convertView.getTag() == null) {
                view = inflater.inflate(R.layout.currency_adapter_dropdown_item, parent, false);
                holder = new CurrencyItemHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (CurrencyItemHolder) convertView.getTag();
            }

            // Applied on every bind, so rows created before a wider balance arrived are widened
            // too.
            holder.updateMinWidth(widestText);
            holder.bind(currencies.get(position - 1));

            return view;
        }
    }

    public int indexOfCurrency(CashBalance currency) {
        // A currency not in the list gives -1 + 1 = 0, the header position.
        return currencies.indexOf(currency) + 1;
    }

    public void unregisterListener() {
        FlagLoader.getInstance().removeListener(fileListener);
    }

    private class CurrencyItemHolder {
        private ImageView flag;
        private TextView currencyName;
        private atws.shared.ui.component.FormattedTextView balance;

        CurrencyItemHolder(View view) {
            flag = (ImageView) view.findViewById(R.id.flag);
            currencyName = (TextView) view.findViewById(R.id.currency_name);
            balance = (FormattedTextView) view.findViewById(R.id.balance);
        }

        /**
         * A null currency blanks the row and hides the flag; a currency without a balance shows no
         * number.
         */
        void bind(CashBalance currency) {

            if (currency != null) {
                flag.setImageBitmap(FlagLoader.getInstance().getFlag(FlagLoader.toPngName(currency.getName())));
                currencyName.setText(currency.getName());
                balance.setNumber(currency.hasBalance() ? currency.getBalance() : null);
            } else {
                flag.setVisibility(View.GONE);
                currencyName.setText("");
                balance.setNumber(null);
            }
        }

        void updateMinWidth(String longestText) {
            // Width is the measured widest text plus the view's padding; it only grows, so the
            // column never shrinks when shorter balances arrive.
            int width = (int) balance.getPaint().measureText(longestText) + balance.getPaddingStart() + balance.getPaddingEnd();
            if (width > balance.getMinimumWidth()) {
                balance.setMinimumWidth(width);
            }
        }
    }
}
