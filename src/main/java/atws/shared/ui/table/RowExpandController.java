/*
 * Keeps track of which row in a list is expanded, as a location holding its position and its
 * tooltip key. Expanding collapses the previously expanded row, highlights the new one and
 * subscribes through the KeyedParamHolder using the tooltip as key. Collapsing clears the
 * highlight, resets and detaches the row's model, and unsubscribes rows without children. Expander
 * data arrives through applyExpanderData and is attached on the UI thread to the row still at the
 * stored location. Because rows can move, lookups trust the stored position only while the key
 * there matches, and otherwise search by key. When the location is unknown, it is rebuilt from the
 * highlight flags.
 */
package atws.shared.ui.table;

import android.view.View;

import app.control.Control;
import app.core.AppLog;
import ar.valsarex.Callback;
import app.table.Row;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.KeyedParamHolder;
import com.connection.util.StatusMessage;

import java.util.List;

public abstract class RowExpandController<RowType extends Row, Key, Param> {

    /**
     * No-op controller
     */
    public static final RowExpandController NULL_CONTROLLER = new RowExpandController() {

        @Override
        protected KeyedParamHolder getSubscription() {
            return createSubscription();
        }

        @Override
        protected CellViewHolder createCell(View row, int position) {
            return null;
        }

        @Override
        protected CellViewHolder createCellForRow(View row, Row root) {
            return null;
        }

        @Override
        public void applyExpanderData(Callback dataSource, List rows, TableHost host) {
            // empty impl
        }

        @Override
        public boolean expandAt(int position, List rows) {
            return false;
        }

        @Override
        public void onReset() {
            // empty impl
        }

        protected ExpandedRowSubscription<?> createSubscription() {
            return null;
        }
    };

    /**
     * Position in getCode and tooltip key in getText of the expanded row; null when no expansion
     * is known.
     */
    private StatusMessage expandedLocation;

    public String getExpandedKey() {
        return expandedLocation != null ? expandedLocation.getText() : null;
    }

    public StatusMessage getExpandedLocation() {
        return expandedLocation;
    }

    /**
     * Unsubscribes the current subscription key with the flag that applySubscription names
     * markOnly set to true. It then clears every highlight and the location, and finally notifies
     * onReset.
     */
    public void collapseAll(List<RowType> rows) {
        KeyedParamHolder<Key, Param> subscription = getSubscription();
        subscription.unsubscribeInternal(subscription.getKey(), true);
        for (RowType row : rows) {
            if (row.isHighlighted()) {
                row.setHighlighted(false);
            }
        }
        expandedLocation = null;
        onReset();
    }

    /**
     * Takes the first highlighted row even if its tooltip is null. If no row is highlighted, the
     * previous location is left as it was.
     */
    public void updateExpandedLocation(List<RowType> rows) {
        for (int i = 0; i < rows.size(); i++) {
            Row<?, ?> row = rows.get(i);
            if (row.isHighlighted()) {
                expandedLocation = new StatusMessage(i, row.getTooltip());
                break;
            }
        }
    }

    public void refreshRow(String rowKey, List<RowType> rows) {
        KeyedParamHolder<Key, Param> sync = getSubscription();
        if (sync == null) {
            AppLog.logAlert("Row force update while subscription not defined!");
            return;
        }

        if (rowKey == null) {
            AppLog.logAlert("Row force update while key not defined!");
            return;
        }
        // The key is computed before findRowByKey runs. findRowByKey is called only for its side
        // effect of moving expandedLocation to the matching index, or to null if the key is gone.
        Key key = sync.keyFor(rowKey);
        findRowByKey(rowKey, rows, true);
        sync.remove(key);
    }

    public void expandRow(List<RowType> rows, String tooltip, int rowPosition) {
        Row row = null;

        // A negative or too-large position leaves row null, which sends control to the key search
        // below.
        if (rowPosition >= 0 && rowPosition < rows.size()) {
            row = rows.get(rowPosition);
        }

        // Fast path: the row at the given position is already highlighted, carries the
        // subscription's current key as its value and has the given tooltip. Only the location is
        // refreshed before an unforced doExpand.
        if (row != null && row.isHighlighted() &&
                AppLog.equalsNullSafe(getSubscription().getKey(), row.getValue()) &&
                AppLog.equalsNullSafe(tooltip, row.getTooltip())) {

            expandedLocation = new StatusMessage(rowPosition, tooltip);
            doExpand(expandedLocation.getCode(), rows, false);
        } else {
            // Otherwise the row is searched by tooltip; if found, doExpand is forced, so the old
            // expansion is collapsed and the subscription redone even when the location is the
            // same.
            findRowByKey(tooltip, rows, true);
            if (expandedLocation != null) {
                doExpand(expandedLocation.getCode(), rows, true);
            }
        }
    }

    public boolean expandAt(int position, List<RowType> rows) {
        return doExpand(position, rows, false);
    }

    /** Expands the row whose key (tooltip) is the one given, if the rows hold it. */
    public void expandByKey(String key, List<RowType> rows) {
        // A position of -1 fails expandRow's range check, so this always goes through the key
        // search.
        expandRow(rows, key, -1);
    }

    /** Clears the expansion (highlight) of the rows and forgets the expanded location; the subscription stays. */
    public void reset(List<RowType> rows) {
        for (RowType row : rows) {
            if (row.isHighlighted()) {
                row.setHighlighted(false);
            }
        }
        expandedLocation = null;
    }

    public boolean canExpand(int position, List<RowType> rows) {
        // Syncs the location first; the position must be within the list because rows.get is not
        // range-checked. A row is expandable when its tooltip is non-empty.
        syncExpandedLocation(rows);
        return AppLog.isNotEmpty(rows.get(position).getTooltip());
    }

    public void collapseExpanded(List<RowType> rows) {
        syncExpandedLocation(rows);
        // collapseRow nulls expandedLocation whenever one was stored, so nothing is left expanded
        // afterwards.
        collapseRow(rows, expandedLocation);
        onReset();
    }

    /**
     * Expands the row at the given position, collapsing the previously expanded one, and subscribes using the row tooltip as key.
     *
     * @param rows row data.
     * @param position 0 based position.
     * @return true if the row was expanded.
     */
    private boolean doExpand(int position, List<RowType> rows, boolean forced) {
        RowType expanding;
        StatusMessage newExpandedLocation;
        StatusMessage oldExpandedLocation;
        String tooltip;

        // Syncing first makes a row highlighted elsewhere count as the old expansion to collapse
        // below.
        syncExpandedLocation(rows);
        expanding = rows.get(position);
        tooltip = expanding.getTooltip();
        // Selected rows are treated as auxiliary rows and refused, with a stack trace logged.
        if (expanding.isSelected()) {
            AppLog.logError("Attempt to expand aux row!", new Exception());
            return false;
        }
        newExpandedLocation = new StatusMessage(position, tooltip);
        oldExpandedLocation = expandedLocation;
        // An unforced request for the location already expanded changes nothing and returns false.
        if (forced || !AppLog.equalsNullSafe(oldExpandedLocation, newExpandedLocation)) {
            collapseRow(rows, oldExpandedLocation);
            expanding.setHighlighted(true);
            expandedLocation = newExpandedLocation;
            // The last argument is the just-set highlight, so it is true and applySubscription
            // subscribes with the parameter resolved from the row.
            applyExpand(tooltip, getSubscription().resolveParam(expanding), expanding.isHighlighted());
            onReset();
            return true;
        }
        return false;
    }

    /**
     * expandedLocation is cleared whenever a location is given, even when no matching row remains.
     * Rows with children keep their subscription; only their highlight and model are cleared.
     */
    private void collapseRow(List<RowType> rows, StatusMessage collapse) {
        RowType collapsing;
        if (collapse != null) {
            collapsing = findRow(collapse, rows);
            if (collapsing != null) {
                collapsing.setHighlighted(false);
                Callback collapsingModel = collapsing.getModel();
                if (collapsingModel != null) {
                    collapsingModel.reset();
                }
                collapsing.setModel(null);
                if (!collapsing.hasChildren()) {
                    applyExpand(collapse.getText(), null, false);
                }
            }
            expandedLocation = null;
        }
    }


    /**
     * Uses the stored position only if the row there still has the stored key. Otherwise it
     * searches by key, which also rewrites expandedLocation, even when the location passed in is
     * an older one. Example: location (5, "X") after an insert moves "X" to index 6: row 5's
     * tooltip differs, the search finds index 6, and expandedLocation becomes (6, "X").
     */
    private RowType findRow(StatusMessage location, List<RowType> rows) {
        RowType rowType;
        if (location == null) {
            rowType = null;
        } else if (location.getCode() < rows.size()) {
            Row row = rows.get(location.getCode());
            if (AppLog.equalsNullSafe(row.getTooltip(), location.getText())) {
                rowType = (RowType) row;
            } else {
                rowType = findRowByKey(location.getText(), rows, true);
            }
        } else {
            rowType = findRowByKey(location.getText(), rows, true);
        }
        return rowType;
    }

    /**
     * Resolve currently expanded row
     *
     * @param rows row data.
     * @return expanded row or null.
     */
    public RowType getExpandedRow(List<RowType> rows) {
        return findRow(expandedLocation, rows);
    }

    /** Whether the row at the position is the expanded one. */
    public boolean isExpanded(int position, List<RowType> rows) {
        RowType expanded = getExpandedRow(rows);
        // Compares by identity, and rejects positions outside the list instead of throwing.
        return expanded != null && position >= 0 && position < rows.size() && rows.get(position) == expanded;
    }

    private RowType syncExpandedLocation(List<RowType> rows) {
        // Acts only while no location is stored, choosing the first highlighted row with a
        // non-null tooltip.
        if (expandedLocation == null) {
            int rowsSize;
            rowsSize = rows.size();
            for (int i = 0; i < rowsSize; i++) {
                Row<?, ?> row = rows.get(i);
                if (row.isHighlighted()) {
                    String key = row.getTooltip();
                    if (key != null) {
                        expandedLocation = new StatusMessage(i, key);
                        return (RowType) row;
                    }
                }
            }
        }

        return null;
    }

    private RowType findRowByKey(String key, List<RowType> rows, boolean restoreExpandedLocation) {

        for (int i = 0; i < rows.size(); i++) {
            if (AppLog.equalsNullSafe(rows.get(i).getTooltip(), key)) {
                if (restoreExpandedLocation) {
                    // For a selected row, the index is still recorded although null is returned.
                    expandedLocation = new StatusMessage(i, key);
                }
                Row row = rows.get(i);
                return row.isSelected() ? null : (RowType) row;
            }
        }
        if (restoreExpandedLocation) {
            expandedLocation = null;
        }
        return null;
    }

    private void applyExpand(String rowTooltip, Param param, boolean newTableSubscription) {
        applySubscription(rowTooltip, param, newTableSubscription, false);
    }

    private void applySubscription(String rowTooltip, Param param, boolean newTableSubscription, boolean markOnly) {
        KeyedParamHolder<Key, Param> syncSession = getSubscription();
        // A missing subscription or an empty tooltip only logs, so expand and collapse go on
        // without a subscription change.
        if (syncSession != null && !AppLog.isEmpty(rowTooltip)) {
            Key key = syncSession.keyFor(rowTooltip);
            if (newTableSubscription) {
                syncSession.subscribe(key, param);
            } else {
                syncSession.unsubscribeInternal(key, markOnly);
            }
        } else
            AppLog.logAlert("Row expand while subscription or key not defined!");
    }

    public void applyExpanderData(final Callback expanderData, final List<RowType> rows, TableHost owner) {
        owner.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread and reads expandedLocation at that moment, not at call
                // time, so data is matched against the expansion current when the runnable
                // executes.
                final StatusMessage loc = expandedLocation;
                if (loc != null) {
                    final Row row = findRow(loc, rows);
                    // Attached only if the row is still highlighted and the data accepts the row's
                    // value. The Control.isAuthenticating() checks below only decide whether to
                    // log.
                    if (row != null && row.isHighlighted() && expanderData.accepts(row.getValue())) {
                        row.setModel(expanderData);
                        onRowExpanded((RowType) row);
                        if (Control.isAuthenticating()) {
                            AppLog.logWithFlag("Expander updated" + expanderData.getKey(), true);
                        }
                    } else if (Control.isAuthenticating()) {
                        AppLog.debug("Failed to apply expander data ROW not found! loc" + loc + expanderData.getKey());
                    }
                } else if (Control.isAuthenticating()) {
                    AppLog.debug("Expand logic ignore update loc == null!" + expanderData.getLabel());
                }
            }
        });
    }

    public static boolean isValid(RowExpandController<? extends Row, ?, ?> controller) {
        return controller != null && controller != NULL_CONTROLLER;
    }

    protected abstract KeyedParamHolder<Key, Param> getSubscription();

    protected abstract CellViewHolder createCell(View row, int position);

    protected abstract CellViewHolder createCellForRow(View row, RowType root);

    /**
     * Called on the UI thread right after expander data is set on the row.
     */
    public void onRowExpanded(RowType row) {
        // NO OP
    }

    /**
     * Called after expansion, collapseAll and collapseExpanded, but not after reset.
     */
    public abstract void onReset();
}
