/*
 * Orders OrderSummary rows linked into chains, where a row's getFromTs value names another row's
 * getLastId. The first comparison indexes all rows by last id and stores for each row the ids
 * reached by following those links. compareRows uses the id lists to order related rows, and
 * otherwise falls back to compareByTimestamp, which puts larger getToTs first. Every row must be
 * an OrderSummary. The index is built once, so rows added later are not seen.
 */
package atws.shared.ui.table.sorting;

import app.core.AppLog;
import app.core.IntListUtils;
import app.core.OrderSummary;
import app.table.Row;
import app.table.RowList;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class TreeRowComparator<RowType extends Row> implements Comparator {

    /**
     * Built lazily by buildIndex on the first compareRows call and never rebuilt.
     */
    private Hashtable<Long, OrderSummary> itemsById;
    private final List<RowType> rows;

    public TreeRowComparator(List<RowType> rows) {
        this.rows = rows;
    }

    /**
     * Every row is cast to OrderSummary, and when two rows share a last id only the later one
     * stays in the index.
     */
    private void buildIndex() {
        itemsById = new Hashtable<Long, OrderSummary>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            OrderSummary oif = (OrderSummary) rows.get(i);
            itemsById.put(oif.getLastId(), oif);
        }
        computeSortChains(itemsById);
    }

    /**
     * For each row, follows getFromTs links through the index and stores the visited ids with
     * setIds, or leaves ids null when getFromTs is null.
     */
    private static void computeSortChains(Hashtable<Long, OrderSummary> items) {
        if (items == null) {
            return;
        }
        OrderSummary sumary;
        RowList chain = new RowList(10);
        for (Enumeration<Long> enumer = items.keys(); enumer.hasMoreElements(); ) {
            sumary = items.get(enumer.nextElement());
            sumary.setPosition(0);
            sumary.setIds(null);
            // The chain buffer is reused across rows, so it is emptied before each walk.
            chain.removeAllElements();
            Long pord_id = sumary.getFromTs();
            while (pord_id != null) {
                chain.add(pord_id);
                OrderSummary next = items.get(pord_id);
                pord_id = (next == null) ? null : next.getFromTs();
            }
            if (chain.size() > 0) {
                Long[] ids = new Long[chain.size()];
                chain.toArray(ids);
                sumary.setIds(ids);
                // Position is the chain length capped at 2, minus one when the last id has no
                // indexed row. Example: chain [A, B] with B indexed gives 2, and [A] with A
                // missing gives 0.
                sumary.setPosition(Math.min(2, items.get(ids[ids.length - 1]) == null ? ids.length - 1 : ids.length));
            }
        }
    }

    public int compareRows(Row row1, Row row2) {
        if (itemsById == null) {
            buildIndex();
        }
        OrderSummary order1 = (OrderSummary) row1;
        OrderSummary order2 = (OrderSummary) row2;
        if (AppLog.areEqual(order1.getLastId(), order2.getLastId())) {
            return 0;
        }
        // Rows with the same getFromTs value, including both null, are ordered by timestamp alone.
        if (AppLog.areEqual(order1.getFromTs(), order2.getFromTs())) {
            return compareByTimestamp(order1, order2);
        }
        int retval = 0;
        // When exactly one row is complete, it sorts after the other row if the other's last id is
        // in its id list. Otherwise it is replaced by its last indexed ancestor and compared by
        // timestamp.
        if (order1.isComplete() ^ order2.isComplete()) {
            OrderSummary oItem = order1.isComplete() ? order2 : order1;
            OrderSummary cItem = order1.isComplete() ? order1 : order2;
            if (IntListUtils.indexOf(cItem.getIdList(), oItem.getLastId()) > -1) {
                retval = order1.isComplete() ? 1 : -1;
            } else {
                cItem = findParentRow(cItem);
                retval = compareByTimestamp((oItem != order1) ? cItem : order1, (oItem != order2) ? cItem : order2);
            }
        } else if (order1.isComplete() && order2.isComplete()) {
            // When both rows are complete, finds the first id of the shorter list that also
            // appears in the longer one. It then compares the rows just before that shared id, or
            // the rows themselves when the shared id comes first.
            Long[] ids1 = order1.getIdList();
            Long[] ids2 = order2.getIdList();
            Long[] complete = ids1.length >= ids2.length ? ids1 : ids2;
            Long[] others = complete == ids1 ? ids2 : ids1;
            int idx2 = -1;
            int idx = -1;
            // The loop body is empty: the loop stops at the first shared id, leaving idx at that
            // id's position in the longer list.
            for (idx2 = 0; idx2 < others.length && ((idx = IntListUtils.indexOf(complete, others[idx2])) <= -1); idx2++) ;
            // no shared id found
            if (idx2 >= others.length) {
                idx2 = -1;
            }
            if (idx2 > -1) {
                Long e1 = (idx2 - 1 > -1) ? others[idx2 - 1] : (others == ids1 ? order1.getLastId() : order2.getLastId());
                Long e2 = (idx - 1 > -1) ? complete[idx - 1] : (complete == ids1 ? order1.getLastId() : order2.getLastId());
                order1 = order1.getIdList() == others ? itemsById.get(e1) : itemsById.get(e2);
                order2 = order2.getIdList() == others ? itemsById.get(e1) : itemsById.get(e2);
                if (order2 == order1) {
                    // Both sides led to the same row, so the row with the shorter or equal list
                    // sorts first.
                    retval = ids1.length <= ids2.length ? -1 : 1;
                } else {
                    retval = compareByTimestamp(order1, order2);
                }
            } else {
                // With no shared id, each row is replaced by its last indexed chain entry before
                // comparing timestamps.
                retval = compareByTimestamp(findParentRow(order1), findParentRow(order2));
            }
        }
        return retval;
    }

    /**
     * Larger getToTs comes first, with null counted as 0, and on a tie the larger last id comes
     * first. Example: getToTs 5 against 9 returns 1, so order1 goes after order2.
     */
    protected int compareByTimestamp(OrderSummary order1, OrderSummary order2) {
        long ts1 = order1.getToTs() == null ? 0 : order1.getToTs();
        long ts2 = order2.getToTs() == null ? 0 : order2.getToTs();
        if (ts1 == ts2) {
            ts1 = order1.getLastId();
            ts2 = order2.getLastId();
        }
        return ts1 == ts2 ? 0 : (ts1 < ts2 ? 1 : -1);
    }

    /**
     * Scans the id list from its end and returns the first row found in the index, or the row
     * itself when the list is null or no id is indexed.
     */
    private OrderSummary findParentRow(OrderSummary oif) {
        Long[] oif_items = oif.getIdList();
        if (oif_items == null) {
            return oif;
        }
        OrderSummary temp;
        for (int i = oif_items.length - 1; i > -1; i--) {
            temp = itemsById.get(oif_items[i]);
            if (temp != null) {
                oif = temp;
                break;
            }
        }
        return oif;
    }

    /**
     * Raw Comparator entry point: both arguments are cast to Row and then to OrderSummary.
     */
    public int compare(Object o1, Object o2) {
        return compareRows((Row) o1, (Row) o2);
    }
}
