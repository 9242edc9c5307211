/*
 * Table adapter for the orders embedded in a contract details screen: a single column whose holder
 * fills each OrderItem row with a status color, symbol, quantity and gap view. After every row
 * change or table refresh, it compares the row count with the last one applied. When the count
 * differs, it asks the hosting BaseWitchChildOrdersActivity, on the UI thread, to resize the
 * orders table.
 */
package atws.activity.contractdetails;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.core.AppLog;
import app.orders2.OrderItem;
import app.table.Row;
import atws.activity.orders.BaseWitchChildOrdersActivity;
import atws.activityhelper.ActivityHelper;
import atws.app.R;
import atws.shared.activity.liveorders.ChildOrderGapHolder;
import atws.shared.activity.liveorders.LiveOrdersTab;
import atws.shared.activity.liveorders.StatusView;
import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.TableColumn;

public class ContractOrdersAdapter extends BindableTableAdapter {
    /**
     * -1 cannot equal any row count, so the first change or refresh always triggers a height
     * update.
     */
    private int lastOrderCount = -1;

    public ContractOrdersAdapter(Activity activity, LiveOrdersTab tab) {
        super(activity, tab, R.layout.contract_details_order_row_new, new TableColumn[] { new OrderColumns() });
    }

    @Override
    protected PausableTableModel createHelper(BindableTableAdapter parent) {
        return null;
    }

    @Override
    public boolean isEmbedded() {
        return true;
    }

    @Override
    public void notifyRowsChanged() {
        super.notifyRowsChanged();
        updateTableHeight();
    }

    @Override
    public void refreshTable() {
        super.refreshTable();
        updateTableHeight();
    }

    private void updateTableHeight() {
        // The count is captured now, but lastOrderCount is updated only when the posted runnable
        // runs, so several changes before then can each post a resize.
        final int count = getCount();
        if (count != lastOrderCount) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((BaseWitchChildOrdersActivity) getActivity()).updateOrdersTableHeight();
                    lastOrderCount = count;
                }
            });
        }
    }

    private static class OrderColumns extends TableColumn {

        public OrderColumns() {
            // A single column carries the whole row layout, with one empty header title.
            super(100, Gravity.LEFT, -1, new String[]{ "" });
        }

        @Override
        public CellViewHolder createHolder(View rowView) {
            return new OrderRowHolder(rowView);
        }

        private class OrderRowHolder extends CellViewHolder {
            private final StatusView m_statusView;
            private final ChildOrderGapHolder m_summaryView;
            private final TextView m_descriptionView;
            private final TextView m_fillView;

            OrderRowHolder(View itemView) {
                super(itemView);
                m_descriptionView = ActivityHelper.findTextView(itemView, R.id.text_description);
                m_statusView = (StatusView) itemView.findViewById(R.id.view_status);
                m_fillView = ActivityHelper.findTextView(itemView, R.id.text_fill);
                m_summaryView = new ChildOrderGapHolder(itemView);
            }

            void bindOrder(OrderItem oi) {

                // The status view is colored by the order's type.
                m_statusView.applyColor(oi.getOrderType(), true);
            }

            @Override
            public void bind(Row row) {
                // Rows that are not OrderItem are left unbound, so the views keep whatever they
                // showed before.
                if (!(row instanceof OrderItem)) {
                    return;
                }

                OrderItem oi = (OrderItem) row;
                bindOrder(oi);

                m_descriptionView.setText(AppLog.toDisplayText(oi.getSymbol()));
                m_fillView.setText(oi.getQuantityText());
                m_summaryView.updateGap(oi);
            }
        }
    }
}
