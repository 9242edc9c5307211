/*
 * Drives the main futures spread list as one flat list of rows. Front-month rows each hold a
 * column of back months. Below the selected front month come that back month's contracts, then an
 * expander row (collapsed, type 3, or expanded, type 4) or a spacer (type 5) when there are no
 * extra contracts. Selecting a back month first removes every inserted row, then inserts the new
 * block. The expander adds or removes the extra contracts just above itself, and a contract tap
 * marks that contract as chosen and reports it. extraRows counts the inserted rows and, with the
 * selection and each column's scroll state, is written by saveState and read back by restoreState
 * to rebuild the block.
 */
package atws.shared.futurespread;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import atws.shared.R;
import atws.shared.ui.component.ChevronDrawable;

/**
 * Row types: 0 front month, 2 contract, 3 collapsed expander, 4 expanded expander, 5 spacer.
 */
public class FuturesSpreadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        ExpanderViewHolder.ExpanderClickListener, ContractViewHolder.ContractClickListener,
        FrontMonthViewHolder.FrontMonthListener {

    public interface FuturesSpreadListener {

        void scrollTo(int pos);

        void onContractChosen(Contract chosen);
    }

    private List<FutureSpread> items;

    private SimpleDateFormat monthFormat;
    private SimpleDateFormat dayFormat;
    private SimpleDateFormat yearFormat;

    /**
     * x is the selected front month's index in items and y is the back month's index in its
     * column; (-1, -1) means no selection.
     */
    private Point selectedPosition;
    /**
     * Back month whose contracts are currently inserted below the front month.
     */
    private BackMonth selectedBackMonth;

    /**
     * Number of non-front-month rows now in items. It goes up on every insert and down on every
     * removal.
     */
    private int extraRows;

    /**
     * Every column adapter created in onBindViewHolder, kept so a selection change can refresh the
     * markers in all columns.
     */
    private ArrayList<BackMonthColumnAdapter> columnAdapters;

    /**
     * Back month that owns the chosen contract. It can differ from selectedBackMonth after the
     * user opens another back month without choosing a contract.
     */
    private BackMonth activeBackMonth;
    private Contract activeContract;

    private FuturesSpreadListener listener;

    public FuturesSpreadAdapter(List<FutureSpread> items, FuturesSpreadListener listener, Bundle state) {
        // Copied so inserting and removing rows never changes the caller's list.
        this.items = new ArrayList<FutureSpread>(items);
        this.listener = listener;

        monthFormat = new SimpleDateFormat("MMM");
        dayFormat = new SimpleDateFormat("dd");
        yearFormat = new SimpleDateFormat("yyyy");

        columnAdapters = new ArrayList<BackMonthColumnAdapter>();
        selectedPosition = new Point(-1, -1);

        extraRows = 0;

        // restoreState casts every entry to FrontMonth, so the list passed in must hold only front
        // months.
        restoreState(state);
    }

    /**
     * Rebuilds the inserted rows from a saved Bundle; a null Bundle leaves the list as given.
     */
    private void restoreState(Bundle state) {
        if (state != null) {
            Parcelable backmonthState[] = state.getParcelableArray("backstates");
            // Column scroll states are applied only when there is one for each front month;
            // otherwise all of them are ignored.
            if (backmonthState != null && backmonthState.length == items.size()) {
                for (int i = 0; i < items.size(); i++) {
                    ((FrontMonth)items.get(i)).setSavedState(backmonthState[i]);
                }
            }

            selectedPosition.x = state.getInt("selectedFront");
            selectedPosition.y = state.getInt("selectedBack");

            // The chosen contract is found from the selected flags kept on the model objects
            // themselves, not from the Bundle.
            if (selectedPosition.x > -1 && selectedPosition.y > -1) {
                selectedBackMonth = ((FrontMonth)items.get(selectedPosition.x)).getBackMonths().get(selectedPosition.y);
                selectedBackMonth.setSelected(true);
                for (FutureSpread frontMonth : items) {
                    for (BackMonth backMonth : ((FrontMonth)frontMonth).getBackMonths()) {
                        if (backMonth.isContractSelected()) {
                            activeBackMonth = backMonth;

                            for (Contract contract : backMonth.getContracts()) {
                                if (contract.isSelected()) {
                                    activeContract = contract;
                                    break;
                                }
                            }

                            if (activeContract == null) {
                                for (Contract contract : backMonth.getMoreContracts()) {
                                    if (contract.isSelected()) {
                                        activeContract = contract;
                                        break;
                                    }
                                }
                            }

                        }
                    }
                }

                // Contracts go directly below the front month, at x+1 onward, in list order.
                ArrayList<Contract> inExpander = selectedBackMonth.getContracts();
                for (int i = 0; i < inExpander.size(); i++) {
                    items.add(selectedPosition.x + 1 + i, inExpander.get(i));
                    extraRows++;
                }

                ArrayList<Contract> expanded = selectedBackMonth.getMoreContracts();

                // With no extra contracts (null or empty), a spacer row ends the block instead of
                // an expander.
                if (expanded != null && !expanded.isEmpty()) {
                    // more rows than contracts plus expander means the expander was open
                    if (state.getInt("expandLenght") > inExpander.size() + 1) {
                        for (int i = 0; i < expanded.size(); i++) {
                            // Extra contracts follow the regular ones, and the expanded expander
                            // (type 4) follows them. This matches the layout that
                            // onExpanderClicked creates.
                            items.add(selectedPosition.x + inExpander.size() + 1 + i, expanded.get(i));
                            extraRows++;
                        }

                        items.add(selectedPosition.x + inExpander.size() + expanded.size() + 1,
                                new FutureSpread(4));
                        extraRows++;
                    } else {
                        items.add(selectedPosition.x + inExpander.size() + 1, new FutureSpread(
                                3));
                        extraRows++;
                    }
                } else {
                    items.add(selectedPosition.x + inExpander.size() + 1, new FutureSpread(
                            5));
                    extraRows++;
                }
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {

        RecyclerView.ViewHolder holder;

        RelativeLayout container;

        // Types 3, 4 and 5 share one layout and holder and differ only in how onBindViewHolder
        // sets them up. Back months (type 1) never appear here because they live in the column
        // adapters.
        switch (type) {
        case 0:
            container = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.futures_spread_frontmonth_row, parent, false);
            holder = new FrontMonthViewHolder(container, parent.getContext(), this);
            break;
        case 2:
            container = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.futures_spread_contract_row, parent, false);
            holder = new ContractViewHolder(container, this);
            break;
        case 3:
            container = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.futures_spread_expander_row, parent, false);
            holder = new ExpanderViewHolder(container, this);
            break;
        case 4:
            container = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.futures_spread_expander_row, parent, false);
            holder = new ExpanderViewHolder(container, this);
            break;
        case 5:
            container = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.futures_spread_expander_row, parent, false);
            holder = new ExpanderViewHolder(container, this);
            break;
        default:
            // Returns null for any other type, which RecyclerView does not accept.
            return null;
        }

        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        SimpleDateFormat contractFormat;
        Contract item;
        TextView leftMonthView, rightMonthView, leftDescView, rightDescView;

        FrontMonthViewHolder frontMonth;
        FrontMonth item2;
        BackMonthColumnAdapter info;
        ArrayList<BackMonth> backmonthItems;

        ExpanderViewHolder holderExp;
        TextView expanderText;

        switch (items.get(position).getType()) {
        case 0:
            item2 = (FrontMonth)items.get(position);
            frontMonth = (FrontMonthViewHolder)holder;
            frontMonth.getMonthView().setText(monthFormat.format(item2.getExpiry()).toUpperCase());
            frontMonth.getDayView().setText(dayFormat.format(item2.getExpiry()));
            frontMonth.getYearView().setText(yearFormat.format(item2.getExpiry()));
            // Adding extraRows to rows after the selection keeps the parity of the front month's
            // own index. Example: x=2 with 4 inserted rows, so front month 3 sits at position 7;
            // 7+4=11 is odd, like 3. The stripes therefore ignore the inserted rows.
            frontMonth.setHighlighted(((position > selectedPosition.x ? position + extraRows : position) % 2 == 0 ? false
                    : true));

            info = (BackMonthColumnAdapter)frontMonth.getBackMonthList().getAdapter();
            backmonthItems = item2.getBackMonths();
            // A recycled holder keeps its column adapter, which only gets the new back months; a
            // new adapter is recorded so selection changes can reach it.
            if (info != null) {
                info.setBackMonths(backmonthItems);
            } else {
                info = new BackMonthColumnAdapter(backmonthItems, frontMonth);
                columnAdapters.add(info);
            }
            frontMonth.getBackMonthList().setAdapter(info);
            // Restores this front month's own column scroll offset, which a recycled holder would
            // otherwise carry over from the row it showed before.
            frontMonth.getLayoutManager().onRestoreInstanceState(item2.getSavedState());

            break;
        case 2:
            // Contract dates use the long month name in the default locale.
            contractFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
            item = (Contract)items.get(position);
            ContractViewHolder holderCon = (ContractViewHolder)holder;
            leftMonthView = holderCon.getLeftMonthView();
            rightMonthView = holderCon.getRightMonthView();
            leftMonthView.setText(contractFormat.format(item.getStartDate()));
            rightMonthView.setText(contractFormat.format(item.getEndDate()));

            leftDescView = holderCon.getLeftDescView();
            rightDescView = holderCon.getRightDescView();
            // A missing description clears and hides its view, so a recycled row shows no stale
            // text.
            if (item.getLeftDescription() != null) {
                leftDescView.setText(item.getLeftDescription());
                leftDescView.setVisibility(View.VISIBLE);
            } else {
                leftDescView.setText("");
                leftDescView.setVisibility(View.GONE);
            }
            if (item.getRightDescription() != null) {
                rightDescView.setText(item.getRightDescription());
                rightDescView.setVisibility(View.VISIBLE);
            } else {
                rightDescView.setText("");
                rightDescView.setVisibility(View.GONE);
            }
            // The selected state of the row view follows the contract's flag on every bind.
            holderCon.itemView.setSelected(item.isSelected());

            break;
        case 3:
            holderExp = (ExpanderViewHolder)holder;
            // A collapsed row sets the flag to true, so a tap asks for the extra contracts.
            holderExp.setExpanded(true);
            holderExp.getChevron().setDirection(ChevronDrawable.ChevronDirection.DOWN);
            expanderText = holderExp.getExpanderText();
            expanderText.setText(R.string.FUTURESCOMBO_MOREOPTS_);
            holderExp.getExpanderLayout().setVisibility(View.VISIBLE);
            break;
        case 4:
            holderExp = (ExpanderViewHolder)holder;
            // An expanded row sets the flag to false, so a tap asks to remove the extra contracts.
            holderExp.setExpanded(false);
            holderExp.getChevron().setDirection(ChevronDrawable.ChevronDirection.UP);
            expanderText = holderExp.getExpanderText();
            expanderText.setText(R.string.FUTURESCOMBO_LESSOPTS_);
            holderExp.getExpanderLayout().setVisibility(View.VISIBLE);
            break;
        case 5:
            holderExp = (ExpanderViewHolder)holder;
            // The spacer keeps the row but hides its only clickable part.
            holderExp.getExpanderLayout().setVisibility(View.GONE);
            break;
        }

    }

    /**
     * Removes every non-front-month row, going from the end so indexes not yet checked stay valid,
     * and notifies each removal. pos moves down once for each removed row above it. Example: 4
     * rows inserted under front month 1 and a tap on the row at 7 returns 3, the same front
     * month's index in the reduced list.
     */
    private int removeExpandedRows(int pos) {
        for (int i = items.size() - 1; i > -1; i--) {
            if (items.get(i).getType() == 2
                    || items.get(i).getType() == 3
                    || items.get(i).getType() == 4
                    || items.get(i).getType() == 5) {
                items.remove(i);
                notifyItemRemoved(i);
                extraRows--;
                if (i < pos) {
                    pos--;
                }
            }
        }
        return pos;
    }

    /**
     * Only clears the flag on the model; selectedPosition and the column views are left unchanged.
     */
    public void deselectBackMonth() {
        if (selectedPosition.x > -1 && selectedPosition.y > -1) {
            ((FrontMonth)items.get(selectedPosition.x)).getBackMonths().get(selectedPosition.y)
                    .setSelected(false);
        }
    }

    @Override
    public void onBackMonthSelected(int columnPosition, int pos) {

        // Rows are removed first so columnPosition indexes the reduced list. The old
        // selectedPosition.x still points at the right row because only rows below it were
        // removed.
        columnPosition = removeExpandedRows(columnPosition);
        deselectBackMonth();

        selectedBackMonth = ((FrontMonth)items.get(columnPosition)).getBackMonths().get(pos);
        selectedBackMonth.setSelected(true);

        // Every column is refreshed because the old and new markers can be in different columns.
        for (BackMonthColumnAdapter adapter : columnAdapters) {
            adapter.notifyDataSetChanged();
        }

        selectedPosition.x = columnPosition;
        selectedPosition.y = pos;

        ArrayList<Contract> backs = selectedBackMonth.getContracts();
        for (int i = 0; i < backs.size(); i++) {
            items.add(columnPosition + 1 + i, (FutureSpread)backs.get(i));
            notifyItemInserted(columnPosition + 1 + i);
            extraRows++;
        }

        ArrayList<Contract> expanderItems = selectedBackMonth.getMoreContracts();
        // The expander or spacer goes right after the contracts: type 3 when extra contracts
        // exist, type 5 otherwise.
        items.add(backs.size() + columnPosition + 1,
                new FutureSpread((expanderItems != null && !expanderItems.isEmpty() ? 3
                        : 5)));
        notifyItemInserted(backs.size() + columnPosition + 1);
        extraRows++;

        // Asks the listener to scroll to the last inserted row.
        listener.scrollTo(columnPosition + backs.size() + 1);

    }

    /**
     * Expanding turns the row into type 4 and inserts the extra contracts at pos onward, which
     * pushes the expander down by their count. Collapsing removes the same count of rows just
     * above it. Example: with 2 extras and the expander at 10, it removes 9 and then 8. Nothing
     * happens without a selected back month or with a null extra list.
     */
    @Override
    public void onExpanderClicked(int pos, boolean isActive) {

        if (selectedBackMonth != null) {
            ArrayList<Contract> expanded = selectedBackMonth.getMoreContracts();

            if (expanded != null) {
                if (isActive) {
                    items.get(pos).setType(4);
                    notifyItemChanged(pos);
                    for (int i = 0; i < expanded.size(); i++) {
                        items.add(pos + i, (FutureSpread)expanded.get(i));
                        notifyItemInserted(pos + i);
                        extraRows++;
                    }
                    listener.scrollTo(pos + expanded.size());
                } else {
                    items.get(pos).setType(3);
                    notifyItemChanged(pos);
                    for (int i = 0; i < expanded.size(); i++) {
                        items.remove(pos - 1 - i);
                        notifyItemRemoved(pos - 1 - i);
                        extraRows--;
                    }
                }
            }
        }
    }

    /**
     * columnPosition is the front month's layout position and is used directly as an index into
     * items.
     */
    @Override
    public void onColumnStateSaved(int columnPosition, Parcelable state) {
        ((FrontMonth)items.get(columnPosition)).setSavedState(state);
    }

    /**
     * Moves the contract-selected flag from the previously active back month to the selected one
     * and refreshes the columns. It then unmarks the previous contract, rebinding its row only if
     * that row is still in the list, and marks and reports the tapped contract. It needs a
     * selected back month and a contract row at pos.
     */
    @Override
    public void onContractClicked(int pos) {
        if (activeBackMonth != null) {
            activeBackMonth.setContractSelected(false);
        }
        selectedBackMonth.setContractSelected(true);
        // This is the same object as selectedBackMonth, looked up again by the saved indexes.
        activeBackMonth = ((FrontMonth)items.get(selectedPosition.x)).getBackMonths().get(selectedPosition.y);
        for (BackMonthColumnAdapter adapter : columnAdapters) {
            adapter.notifyDataSetChanged();
        }
        if (activeContract != null) {
            activeContract.setSelected(false);
            int actPos = items.indexOf(activeContract);
            if (actPos > -1) {
                notifyItemChanged(actPos);
            }
        }
        Contract checkedContract = (Contract)items.get(pos);
        checkedContract.setSelected(true);
        notifyItemChanged(pos);
        activeContract = checkedContract;

        listener.onContractChosen((Contract)items.get(pos));
    }

    /**
     * Saves one column state per front-month row, in list order and skipping inserted rows. The
     * array length therefore matches the count check in restoreState.
     */
    public void saveState(Bundle out) {
        int backAdds = 0;
        for (FutureSpread item : items) {
            if (item.getType() == 0) {
                backAdds++;
            }
        }

        Parcelable[] colState = new Parcelable[backAdds];
        int k = 0;
        for (FutureSpread item : items) {
            if (item.getType() == 0) {
                colState[k] = ((FrontMonth)item).getSavedState();
                k++;
            }
        }

        out.putParcelableArray("backstates", colState);

        out.putInt("selectedFront", selectedPosition.x);
        out.putInt("selectedBack", selectedPosition.y);
        // restoreState compares this count with the contract count to tell whether the expander
        // was open.
        out.putInt("expandLenght", extraRows);
    }

    /**
     * Removes the inserted rows, clears the back-month and contract flags, forgets the active pair
     * and resets the selection to (-1, -1).
     */
    public void clearSelection() {

        if (activeBackMonth != null) {
            activeBackMonth.setContractSelected(false);
        }

        for (BackMonthColumnAdapter adapter : columnAdapters) {
            adapter.notifyDataSetChanged();
        }

        // The returned index is not used. A missing active contract gives -1, which is below every
        // row and so never shifted.
        removeExpandedRows(items.indexOf(activeContract));

        deselectBackMonth();

        if (activeContract != null) {
            activeContract.setSelected(false);
            int actPos = items.indexOf(activeContract);
            if (actPos > -1) {
                notifyItemChanged(actPos);
            }
        }

        activeBackMonth = null;
        activeContract = null;

        selectedPosition.x = -1;
        selectedPosition.y = -1;
    }

}
