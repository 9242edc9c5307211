/*
 * Table adapter for FYI rows. It expands rows on clicks and list events, and after every data
 * refresh it re-expands the FYI whose id and state the FyiTableModel remembers. Each expand or
 * toggle writes the row's id and state back into that model through runAnimatedRefresh, so a later
 * refresh or resume can restore them. pendingSkips limits the restore to one lookup until
 * something resets it. Without that limit, the expandRow call made during the restore would
 * trigger another restore through notifyDataSetChanged.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.core.AppLog;
import app.table.Row;

import atws.shared.R;
import atws.shared.activity.base.KeyedParamHolder;
import atws.shared.fyi.FyiItem.FyiExpandState;
import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.RowExpandController;
import atws.shared.ui.table.TableColumn;

import java.util.List;

import static app.core.AppLog.isEqual;
import static app.core.AppLog.isNotEmpty;

public class FyiListLogic2 extends BindableTableAdapter<FyiItem> {

    private Runnable updateListener;
    /**
     * Volatile so a value set on one thread is seen when read on another.
     */
    private volatile boolean ready;
    // row count seen when the pending FYI was last looked up; while positive no new lookup runs
    private int pendingSkips;

    public FyiListLogic2(Activity activity, FyiListLogic logic, PausableTableModel model) {
        super(activity, model, R.layout.fyi_list_item, new TableColumn[]{new FyiListAdapter(logic)});
        // Zero lets the first refresh look up the remembered FYI.
        pendingSkips = 0;
    }

    public boolean isReady() {
        return this.ready;
    }

    public void setUpdateListener(Runnable listener) {
        this.updateListener = listener;
    }

    /**
     * Set, the next notifications received open the latest unread FYI once.
     */
    public void setExpandLatestUnread(boolean ready) {
        this.ready = ready;
    }

    /**
     * On resume the rows are drawn again and the FYI that the table model remembers is expanded
     * again.
     */
    public void onResumeRefresh() {
        // The reset must come before the redraw so the notifyDataSetChanged override runs the
        // lookup again.
        resetPendingSkips();
        notifyDataSetChanged();
    }

    @Override
    protected void updateExpander(FyiItem item, View view) {
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Every row layout must contain R.id.fyi_expand_details, or the next line fails on a null
        // view.
        View rowView = super.getView(position, view, parent);
        View fyiExpandDetailsView = rowView.findViewById(R.id.fyi_expand_details);
        // A new listener is set on each bind, so a reused view expands the row at its current
        // position.
        fyiExpandDetailsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandRow(position);
            }
        });
        return rowView;
    }

    @Override
    protected RowExpandController<FyiItem, String, String> createExpandLogic() {
        return new FyiAdapter();
    }

    @Override
    protected PausableTableModel createHelper(BindableTableAdapter bindableTableAdapter) {
        return new FyiTableModel(this);
    }

    public void expandCurrentRow(List<FyiItem> el) {
        // When no row is selected nothing changes; otherwise the row is toggled, its id and new
        // state are saved to the model, and the rows are redrawn.
        FyiItem item = selectRow(el);
        if (item != null) {
            item.toggleExpandState();
            runAnimatedRefresh(item);
            notifyRowsChanged();
        }
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        expandPendingFyi();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        expandPendingFyi();
    }

    public void expandRow(int position) {
        // A full redraw runs only when the base expand succeeds. On failure, FyiAdapter.expandAt
        // has already toggled and redrawn the selected row.
        if (getExpandLogic().expandAt(position, fetchRows())) {
            notifyDataSetChanged();
        }
    }

    public Row getExpanderRow() {
        return getExpandLogic().getExpandedRow(fetchRows());
    }

    public void resetPendingSkips() {
        pendingSkips = 0;
    }

    public FyiItem layoutKey(String key) {
        List<FyiItem> items = fetchRows();
        // Linear scan; the first row with an equal notification id wins, and null means no match.
        for (FyiItem it : items) {
            if (it.getData().getId().equals(key)) {
                return it;
            }
        }
        return null;
    }

    /**
     * Returns -1 when no row matches.
     */
    public int indexOfFyi(String fyiId) {
        List<FyiItem> rows = fetchRows();
        for (int i = 0; i < rows.size(); i++) {
            FyiItem item = rows.get(i);
            if (item.getData().getId().equals(fyiId)) {
                return i;
            }
        }
        return -1;
    }

    public void handleEvent(ListEvent event, String data) {
        switch (event) {
            case ROW_CLICK:
                int index = indexOfFyi(data);
                if (index >= 0) {
                    expandRow(index);
                }
                break;
            case USER_REQUESTED_DISCLAIMER:
                notifyRowsChanged();
                break;
            case ON_RESUME_NOTIFICATION:
                AppLog.info("FyiListLogic: requested to expand FYI with ID=" + data);
                FyiTableModel model = (FyiTableModel) getHelper();
                // Remembers the requested id as OPENED. The reset lets the next
                // notifyDataSetChanged or notifyDataSetInvalidated find it and expand it.
                model.setExpandedFyiId(data);
                model.setExpandState(FyiExpandState.OPENED);
                resetPendingSkips();
                notifyRowsChanged();
                break;
            default:
                break;
        }
    }

    private class FyiAdapter extends RowExpandController<FyiItem, String, String> {
        @Override
        protected CellViewHolder createCellForRow(View leaf, FyiItem itemLocator) {
            return new FyiListAdapter.FyiViewHolder(leaf);
        }

        @Override
        protected CellViewHolder createCell(View view, int column) {
            return new FyiListAdapter.FyiViewHolder(view);
        }

        @Override
        protected KeyedParamHolder<String, String> getSubscription() {
            return new FyiCallbacks();
        }

        @Override
        public void onReset() {
            notifyRowsChanged();
        }

        @Override
        public boolean expandAt(int key, List<FyiItem> el) {
            // When the base expand fails, the currently selected row is toggled instead. In both
            // cases the row at key is then recorded in the model, and key must be a valid index
            // into el.
            boolean r = super.expandAt(key, el);
            if (!r) {
                expandCurrentRow(el);
            }
            runAnimatedRefresh(el.get(key));
            return r;
        }
    }

    protected void runAnimatedRefresh(final FyiItem item) {
        // Despite its name, it starts no animation: it only stores the item's id and expand state
        // in the table model for later restores.
        FyiTableModel tempModel = (FyiTableModel) getHelper();
        tempModel.setExpandedFyiId(item.getSymbol());
        tempModel.setExpandState(item.getExpandState());
    }

    public enum ListEvent {
        ON_RESUME_NOTIFICATION,
        ROW_CLICK,
        USER_REQUESTED_DISCLAIMER
    }

    /**
     * Every key operation here is a no-op or returns null, apart from getKey, which returns the
     * name of OPENED. getSubscription builds a new instance on each call.
     */
    private static class FyiCallbacks implements KeyedParamHolder {
        @Override
        public Object getKey() {
            return openedKey();
        }

        public String resolveKey(Row<?, String> message) {
            return null;
        }

        public void removeKey(String key) {
        }

        public void subscribeKey(String newKey, String oldKey) {
        }

        public void unsubscribeKey(String key, boolean forRemove) {
        }

        public String lookupKey(String order) {
            return null;
        }

        public String openedKey() {
            return FyiExpandState.OPENED.name();
        }

        @Override
        public Object keyFor(String param) {
            return lookupKey(param);
        }

        @Override
        public void subscribe(Object param, Object data) {
            subscribeKey((String) param, (String) data);
        }

        @Override
        public void remove(Object param) {
            removeKey((String) param);
        }

        @Override
        public void unsubscribeInternal(Object param, boolean forRemove) {
            unsubscribeKey((String) param, forRemove);
        }

        @Override
        public Object resolveParam(Row message) {
            return resolveKey((Row<?, String>) message);
        }
    }

    private void expandPendingFyi() {
        // Any positive value skips the restore until resetPendingSkips, onResumeRefresh or
        // ON_RESUME_NOTIFICATION clears it.
        if (pendingSkips > 0) {
            return;
        }
        List<FyiItem> rowList = fetchRows();
        int rows = rowList.size();
        // With no rows, pendingSkips stays zero, so the next refresh tries the lookup again.
        if (rows > 0) {
            FyiTableModel model = (FyiTableModel) getHelper();
            String fyiId = model.getExpandedFyiId();
            FyiExpandState fyiState = model.getExpandState();
            int rowPos = -1;
            if (isNotEmpty(fyiId)) {
                for (int i = 0; i < rows; i++) {
                    if (isEqual(rowList.get(i).getSymbol(), fyiId)) {
                        rowPos = i;
                        break;
                    }
                }
            }
            // Set before expandRow, whose notifyDataSetChanged re-enters this method and must
            // return at once. A lookup with no match also blocks further lookups until a reset.
            pendingSkips = rows;
            if (rowPos > -1) {
                expandRow(rowPos);
                // Example: the remembered state is OPENED but expanding left the selected row
                // CLOSED, so one extra toggle brings it to OPENED.
                FyiExpandState currentState = getSelectedRow().getExpandState();
                if (currentState != fyiState) {
                    expandCurrentRow(rowList);
                }
                // The listener runs only when the remembered FYI was found among the rows.
                if (updateListener != null) {
                    updateListener.run();
                }
            }
        }
    }
}
