/*
 * Builds the rows of a direct-debit list in a RecyclerView. Each item reports its own type code
 * through getItemViewType, and createTypedViewHolder maps that code to one of the nested holder
 * classes. Each holder inflates its own layout and fills its text views in bindData. The request
 * holders share BaseRequestViewHolder, which gets the three theme colors resolved once in the
 * adapter's constructor and passes them to the item's formatting methods. The enrollment row can
 * be removed by its dismiss icon or by a left or right swipe. Both paths call insertChildren,
 * which removes the row and then notifies the ItemDismissListener given to setDismissListener.
 */
package atws.activity.ibkey.directdebit;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.directdebit.DirectDebitAccount;
import atws.directdebit.DirectDebitListItem;
import atws.directdebit.DirectDebitStatusItem;
import atws.directdebit.TransactionItem;
import atws.shared.ui.NestedItemAdapter;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.TypedViewHolderAdapter;
import atws.shared.ui.component.ChevronView;
import atws.shared.util.UiUtils;

public class DirectDebitItemAdapter<D extends DirectDebitListItem> extends NestedItemAdapter {
    /**
     * Theme colors resolved once in the constructor and handed to every request holder as it is
     * created, so no holder looks them up per row.
     */
    private final int negativeColor;
    private final int secondaryTextColor;
    private final int positiveColor;
    private final LayoutInflater inflater;
    /**
     * Optional, and null until setDismissListener is called; insertChildren checks for null before
     * notifying, so removal still works without a listener.
     */
    private ItemDismissListener dismissListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All holder creation goes through createTypedViewHolder, so a new row type needs a case
        // there as well as a matching item type.
        return createTypedViewHolder(parent, viewType);
    }

    @Override
    public int positionOf(Object item) {
        // The cast requires every object passed in to be a NestedItemAdapter.ExpandableItem; any
        // other object throws ClassCastException here before the lookup starts.
        return super.positionOf((NestedItemAdapter.ExpandableItem) item);
    }

    /**
     * Replaces any earlier listener; passing null turns off notification of dismissed rows.
     */
    public void setDismissListener(ItemDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Row for a transaction status item. It shows the status message together with the month and
     * day of its parent transaction, not dates of its own.
     */
    public static class ExpansionViewHolder extends TypedViewHolderAdapter.TypedViewHolder<TransactionItem.StatusItem> {
        private final TextView detailsText;
        private final TextView monthText;
        private final TextView dayText;

        public ExpansionViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter) {
            super(inflater.inflate(R.layout.ibkey_directdebit_recyclerview_expansion, parent, false), adapter);

            detailsText = (TextView) itemView.findViewById(R.id.detailsTextView);
            monthText = (TextView) itemView.findViewById(R.id.monthTextView);
            dayText = (TextView) itemView.findViewById(R.id.dayTextView);
        }

        @Override
        protected void onItemClick() {
            // A click selects the row one position above this one rather than this row, so with
            // this row at position 4, position 3 becomes selected.
            adapter.setSelectedPositions(new int[]{getAdapterPosition() - 1});
        }

        @Override
        public void bindData(TransactionItem.StatusItem item) {
            detailsText.setText(item.getMessage());
            monthText.setText(item.getParent().getMonthName());
            dayText.setText(item.getParent().getDayOfMonth());
        }
    }

    /**
     * Static placeholder row; bindData leaves the inflated layout unchanged, so nothing from the
     * item is shown.
     */
    public static class EmptyViewHolder extends TypedViewHolderAdapter.TypedViewHolder<DirectDebitListItem> {

        public EmptyViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter) {
            super(inflater.inflate(R.layout.ibkey_directdebit_recyclerview_empty, parent, false), adapter);
        }

        @Override
        public void bindData(DirectDebitListItem item) {

        }
    }

    /**
     * Static row like EmptyViewHolder, with the load-more layout; bindData does not touch the
     * views.
     */
    public static class LoadMoreViewHolder extends TypedViewHolderAdapter.TypedViewHolder<DirectDebitListItem> {
        public LoadMoreViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter) {
            super(inflater.inflate(R.layout.ibkey_directdebit_recyclerview_loadmore, parent, false), adapter);
        }

        @Override
        public void bindData(DirectDebitListItem item) {

        }
    }

    /**
     * Enrollment prompt row. A tap on the manage button counts as a row click, and the dismiss
     * icon or a swipe removes the row through the adapter.
     */
    public static class EnrollViewHolder extends TypedViewHolderAdapter.TypedViewHolder<DirectDebitStatusItem> {

        private final TextView contentText;

        public EnrollViewHolder(ViewGroup parent, LayoutInflater inflater, DirectDebitItemAdapter adapter) {
            super(inflater.inflate(R.layout.ibkey_directdebit_recyclerview_enroll, parent, false), adapter);
            contentText = (TextView) itemView.findViewById(R.id.contentTextView);

            itemView.findViewById(R.id.manageButton).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Forwards the button tap to the row's own click handling, so the
                            // button and the whole row trigger the same action.
                            EnrollViewHolder.this.itemView.performClick();
                        }
                    });

            // The dismiss icon removes this row through insertChildren. The cast is sound because
            // this constructor only accepts a DirectDebitItemAdapter.
            itemView.findViewById(R.id.dismissImageView).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((DirectDebitItemAdapter) EnrollViewHolder.this.adapter).insertChildren(getAdapterPosition());
                        }
                    });
        }

        @Override
        public void bindData(DirectDebitStatusItem item) {

            // An enabled item gets the single-enrollment text and any other item the multiple one;
            // the variable holds whichever resource id was chosen.
            int single = item.isEnabled() ? R.string.IBKEY_DIRECTDEBIT_ENROLL_SINGLE :
                    R.string.IBKEY_DIRECTDEBIT_ENROLL_MULTIPLE;

            contentText.setText(single);

        }

        @Override
        public int getSwipeFlags() {
            // Asks for no drag directions (0) and swiping both left and right.
            return ItemTouchHelper.Callback.makeMovementFlags(
                    0,
                    ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }

        /**
         * A completed swipe in either direction removes the row the same way the dismiss icon
         * does, including the listener callback.
         */
        @Override
        public void onSwiped2(int direction) {
            ((DirectDebitItemAdapter) adapter).insertChildren(getAdapterPosition());
        }
    }

    /**
     * Section header for one account. The cast below requires the root view of the inflated layout
     * to be a TextView itself.
     */
    public static class AccountGroupViewHolder extends TypedViewHolderAdapter.TypedViewHolder<DirectDebitAccount> {
        private final TextView groupText;

        public AccountGroupViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter) {
            super(inflater.inflate(R.layout.ibkey_directdebit_recyclerview_account_group, parent, false), adapter);
            groupText = (TextView) itemView;
        }

        @Override
        public void bindData(DirectDebitAccount item) {
            groupText.setText(item.getDisplayName());
        }
    }

    /**
     * Binds exactly like UpdatableRequestViewHolder, review button and date included, but inflates
     * the updating layout instead.
     */
    public static class UpdatingRequestViewHolder extends UpdatableRequestViewHolder {
        public UpdatingRequestViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter,
                                         int negativeColor, int positiveColor, int secondaryTextColor) {
            super(R.layout.ibkey_directdebit_recyclerview_request_updating, parent, inflater, adapter,
                    negativeColor, positiveColor, secondaryTextColor);
        }
    }

    /**
     * Adds a date line and a review button on top of the bank, info and amount fields of the base
     * holder.
     */
    public static class UpdatableRequestViewHolder extends BaseRequestViewHolder {
        private final TextView dateText;

        public UpdatableRequestViewHolder(ViewGroup parent, LayoutInflater inflater,
                                          SelectableAdapter adapter, int negativeColor,
                                          int positiveColor, int secondaryTextColor) {

            this(R.layout.ibkey_directdebit_recyclerview_request_updatable, parent, inflater,
                    adapter, negativeColor, positiveColor, secondaryTextColor);
        }

        /**
         * Private constructor shared by the public one and by UpdatingRequestViewHolder, so both
         * get the same wiring while choosing different layouts.
         */
        private UpdatableRequestViewHolder(int layout, ViewGroup parent, LayoutInflater inflater,
                                           SelectableAdapter adapter, int negativeColor,
                                           int positiveColor, int secondaryTextColor) {
            super(inflater.inflate(layout, parent, false), adapter, negativeColor, positiveColor,
                    secondaryTextColor);
            dateText = (TextView) itemView.findViewById(R.id.dateTextView);

            itemView.findViewById(R.id.reviewButton).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The review button forwards to the row click, like the manage button
                            // of the enrollment row.
                            UpdatableRequestViewHolder.this.itemView.performClick();
                        }
                    });

        }


        @Override
        public void bindData(TransactionItem item) {
            // Fills the base fields first, then the date, which the base holder leaves alone.
            super.bindData(item);
            dateText.setText(item.getDateString());
        }
    }

    /**
     * Uses the constant-request binding with the check updating layout; month and day text views
     * must exist in that layout.
     */
    public static class UpdatingCheckViewHolder extends ConstantRequestViewHolder {
        public UpdatingCheckViewHolder(ViewGroup parent, LayoutInflater inflater, SelectableAdapter adapter, int negativeColor, int positiveColor, int secondaryTextColor) {
            super(R.layout.ibkey_directdebit_recyclerview_check_updating, parent, inflater, adapter, negativeColor, positiveColor, secondaryTextColor);
        }
    }

    /**
     * Constant request row that also shows the details chevron. The constant layout must contain a
     * view with id detailsChevronView, or setVisibility below fails on null.
     */
    public static class ChevronRequestViewHolder extends ConstantRequestViewHolder {
        private final ChevronView chevronView;

        public ChevronRequestViewHolder(ViewGroup parent, LayoutInflater inflater,
                                        SelectableAdapter adapter, int negativeColor,
                                        int positiveColor, int secondaryTextColor) {
            super(parent, inflater, adapter, negativeColor, positiveColor, secondaryTextColor);
            chevronView = (ChevronView) itemView.findViewById(R.id.detailsChevronView);
            chevronView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request row that shows the transaction's month name and day of month in addition to the base
     * fields.
     */
    public static class ConstantRequestViewHolder extends BaseRequestViewHolder {
        private final TextView monthText;
        private final TextView dayText;

        public ConstantRequestViewHolder(ViewGroup parent, LayoutInflater inflater,
                                         SelectableAdapter adapter, int negativeColor,
                                         int positiveColor, int secondaryTextColor) {
            this(R.layout.ibkey_directdebit_recyclerview_request_constant, parent, inflater, adapter,
                    negativeColor, positiveColor, secondaryTextColor);
        }

        /**
         * Layout-taking constructor used by subclasses; whatever layout is passed must provide
         * monthTextView and dayTextView for bindData to work.
         */
        public ConstantRequestViewHolder(int layout, ViewGroup parent, LayoutInflater inflater,
                                         SelectableAdapter adapter, int negativeColor,
                                         int positiveColor, int secondaryTextColor) {
            super(inflater.inflate(layout, parent, false), adapter, negativeColor, positiveColor,
                    secondaryTextColor);

            monthText = (TextView) itemView.findViewById(R.id.monthTextView);
            dayText = (TextView) itemView.findViewById(R.id.dayTextView);

        }

        @Override
        public void bindData(TransactionItem item) {
            super.bindData(item);
            monthText.setText(item.getMonthName());
            dayText.setText(item.getDayOfMonth());
        }
    }

    /**
     * Shared part of every request row: bank title, date info and amount, each formatted by the
     * item itself with the colors passed in.
     */
    public abstract static class BaseRequestViewHolder extends TypedViewHolderAdapter.TypedViewHolder<TransactionItem> {
        private final int negativeColor;
        private final TextView bankText;
        private final TextView infoText;
        private final TextView amountText;
        private final int secondaryTextColor;
        private final int positiveColor;

        public BaseRequestViewHolder(View view, SelectableAdapter adapter, int negativeColor,
                                     int positiveColor, int secondaryTextColor) {
            super(view, adapter);
            this.negativeColor = negativeColor;
            this.secondaryTextColor = secondaryTextColor;
            this.positiveColor = positiveColor;

            bankText = (TextView) itemView.findViewById(R.id.bankTextView);
            infoText = (TextView) itemView.findViewById(R.id.infoTextView);
            amountText = (TextView) itemView.findViewById(R.id.amountTextView);
        }

        @Override
        public void bindData(TransactionItem item) {
            bankText.setText(item.getTitleSpan(secondaryTextColor));
            // getFormattedDate receives the negative and secondary colors and getColoredText the
            // positive and secondary ones; which of each pair applies to a given item is decided
            // inside TransactionItem.
            infoText.setText(item.getFormattedDate(negativeColor, secondaryTextColor));
            amountText.setText(item.getColoredText(positiveColor, secondaryTextColor));
        }
    }

    /**
     * Resolves the inflater and the three theme colors from the given context once; every holder
     * receives them as constructor arguments.
     */
    public DirectDebitItemAdapter(Context context) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        negativeColor = UiUtils.resolveThemeColor(context, R.attr.negative);
        positiveColor = UiUtils.resolveThemeColor(context, R.attr.positive);
        secondaryTextColor = UiUtils.resolveThemeColor(context, R.attr.secondary_text);
    }

    @Override
    public int getItemViewType(int position) {
        // The item itself supplies the view type, so each code an item can return must have a case
        // in createTypedViewHolder.
        DirectDebitListItem item = (DirectDebitListItem) getItem(position);
        return item.getItemType();
    }

    public TypedViewHolderAdapter.TypedViewHolder createTypedViewHolder(ViewGroup parent, int viewType) {
        // Types 1 and 9 both get ConstantRequestViewHolder. Any code not listed, for example 11,
        // throws IllegalArgumentException when a holder is created, not when the data is set.
        switch (viewType) {
            case 1:
            case 9:
                return new ConstantRequestViewHolder(parent, inflater, this, negativeColor, positiveColor, secondaryTextColor);
            case 2:
                return new ChevronRequestViewHolder(parent, inflater, this, negativeColor, positiveColor, secondaryTextColor);
            case 3:
                return new UpdatableRequestViewHolder(parent, inflater, this, negativeColor, positiveColor, secondaryTextColor);
            case 4:
                return new UpdatingRequestViewHolder(parent, inflater, this, negativeColor, positiveColor, secondaryTextColor);
            case 10:
                return new UpdatingCheckViewHolder(parent, inflater, this, negativeColor, positiveColor, secondaryTextColor);
            case 8:
                return new ExpansionViewHolder(parent, inflater, this);
            case 0:
                return new AccountGroupViewHolder(parent, inflater, this);
            case 5:
                return new EnrollViewHolder(parent, inflater, this);
            case 7:
                return new EmptyViewHolder(parent, inflater, this);
            case 6:
                return new LoadMoreViewHolder(parent, inflater, this);
            default:
                throw new IllegalArgumentException(
                        "IbKeyDdDataItemAdapter.onCreateViewHolder() is called with an unknown viewType = "
                                + viewType);

        }
    }

    /**
     * Removes the row at the given position and then notifies the listener. Position -1 is what
     * getAdapterPosition returns for a holder that is no longer bound, so a tap or swipe on such a
     * holder does nothing.
     */
    private void insertChildren(int position) {
        if (position != -1) {
            removeItem(position);
            if (dismissListener != null) {
                dismissListener.onItemDismissed();
            }
        }
    }

    /**
     * Callback run after an enrollment row is removed by tap or swipe.
     */
    public static interface ItemDismissListener {
        void onItemDismissed();
    }


}
