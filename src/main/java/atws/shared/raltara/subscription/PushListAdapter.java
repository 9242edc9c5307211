/*
 * Adapts the push message table to a list. Each row uses the push list item layout and the single
 * PushItemViewFactory column, and tapping a row's details text asks the base adapter to expand
 * that row. Expansion is handled by the RowExpandController subclass that createExpandLogic
 * returns. It builds PushItemViewHolder cells and refreshes all rows on reset. The subscription
 * holder it supplies keeps no state.
 */
package atws.shared.raltara.subscription;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.localization.AppResources;
import atws.shared.activity.base.KeyedParamHolder;
import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.RowExpandController;
import atws.shared.ui.table.TableColumn;

import app.table.Row;

import java.util.List;

public class PushListAdapter extends BindableTableAdapter<PushItem> {

    public PushListAdapter(Activity activity, PausableTableModel model) {
        super(activity, model, AppResources.LayoutIds.tws_push_list_item, new TableColumn[]{
                new PushItemViewFactory()
        });
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Row views are recycled, so the listener is set again on every call. The captured
        // position is the row this view shows now, not the one it showed before.
        View rowView = super.getView(position, convertView, parent);
        View v = rowView.findViewById(AppResources.ViewIds.tws_push_expand_details);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                canExpand(position);
            }
        });
        return rowView;
    }

    private class PushTableModel extends RowExpandController<PushItem, String, String> {

        @Override
        protected CellViewHolder createCellForRow(View rowView, PushItem row) {
            return new PushItemViewFactory.PushItemViewHolder(rowView);
        }

        @Override
        protected CellViewHolder createCell(View rowView, int index) {
            return new PushItemViewFactory.PushItemViewHolder(rowView);
        }

        @Override
        protected KeyedParamHolder<String, String> getSubscription() {
            return new PushKeyStore();
        }

        @Override
        public void onReset() {
            // A reset only reports that the rows changed; this controller keeps no state of its
            // own to clear.
            notifyRowsChanged();
        }

        @Override
        public boolean expandAt(int position, List<PushItem> rows) {
            // The base result is returned unchanged. Only when it is false are the same rows
            // handed to collapseExpanded.
            boolean expanded = super.expandAt(position, rows);
            if (!expanded) {
                collapseExpanded(rows);
            }
            return expanded;
        }
    }

    /**
     * The key is one fixed string for every instance. resolveParam and keyFor return null for any
     * input, and remove, subscribe and unsubscribeInternal do nothing.
     */
    private static class PushKeyStore implements KeyedParamHolder<String, String> {

        @Override
        public String getKey() {
            return "Push Subscription Key";
        }

        @Override
        public String resolveParam(Row row) {
            return null;
        }

        @Override
        public void remove(String key) {
        }

        @Override
        public void subscribe(String key, String value) {
        }

        @Override
        public void unsubscribeInternal(String key, boolean value) {
        }

        @Override
        public String keyFor(String key) {
            return null;
        }
    }

    @Override
    protected RowExpandController<PushItem, ?, ?> createExpandLogic() {
        return new PushTableModel();
    }

}
