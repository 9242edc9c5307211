/*
 * Shared logic for order tables driven by a LiveOrdersSubscription from the account service. Each
 * subscribe with a known account makes a fresh handle keyed by the sort key plus a new request id.
 * It clears the table on the dispatcher and calls the subclass's subscribeTo with the pending
 * account if one is set, or else the selected account. The filter, applied flag, mask, selected
 * ids and group kept here are read by subclasses at subscribe time, so changes take effect on the
 * next subscribe. Sorting follows the mode: numeric by market code, grouped through a comparator
 * built from the rows, or none.
 */
package app.orders2;

import fields.FieldIds;

import account.Account;

import app.core.AppLog;
import app.core.ComparatorFactory;
import app.core.ObjectComparator;
import app.core.OrderBookBase;
import app.core.Predicate;
import app.core.RowFilter;
import app.order.ContractSummary;
import app.order.LightOrdersCommand;
import app.order.LiveOrdersSubscription;
import app.order.OrderStatuses;
import app.table.Row;
import app.table.TableModel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public abstract class BaseOrdersLogic extends AbstractOrdersLogic {
    
    /**
     * Compared against mode in getComparator. MODE_DEFAULT yields no comparator, so updateItems
     * leaves rows in the order they were built.
     */
    public static int MODE_SORTED = 1;
    public static int MODE_DEFAULT = 0;
    public static int MODE_GROUPED = 2;
    /**
     * Both rows need a summary whose market code parses as a long, otherwise getData or parseLong
     * throws during the sort.
     */
    private static final ObjectComparator numericComparator = new ObjectComparator() {
        @Override
        public int compare(Object obj1, Object obj2) {
            ContractSummary item1 = ((OrderItem) obj1).getData();
            ContractSummary item2 = ((OrderItem) obj2).getData();
            long key1 = Long.parseLong(item1.getMarketCode());
            long key2 = Long.parseLong(item2.getMarketCode());
            if (key1 == key2) {
                return 0;
            }
            return key1 < key2 ? -1 : 1;
        }
    };
    private String sessionKey;
    private LiveOrdersSubscription orderHandle;
    private String filter;
    private boolean applied;
    /**
     * When set, subscribe uses this account instead of the selected one.
     */
    private Account pendingUpdate;
    private boolean active = true;
    private String sortKey;
    private List<Integer> selectedIds;
    private long mask;
    private final int mode;
    private final String group;

    public abstract void subscribeTo(Account account);

    BaseOrdersLogic(TableModel model, UiHost dispatcher, long mask2, List<Integer> ids, int mode2, String sortKey2) {
        // Uses a fixed default group string.
        this(model, dispatcher, mask2, ids, mode2, "c\u001eo", sortKey2);
    }

    BaseOrdersLogic(TableModel model, UiHost dispatcher, long mask2, List<Integer> ids, int mode2, String group2, String sortKey2) {
        super(model, dispatcher);
        this.sortKey = sortKey2;
        // refreshHandle reads only sortKey, which is assigned on the line above, so the fields set
        // after it are not needed yet.
        refreshHandle();
        this.selectedIds = ids;
        this.mask = mask2;
        this.mode = mode2;
        this.group = group2;
    }

    public boolean isSubscribable() {
        return this.active;
    }

    public boolean hasFilter() {
        return this.applied;
    }

    protected LiveOrdersSubscription getOrderHandle() {
        return this.orderHandle;
    }

    protected String getFilter() {
        return this.filter;
    }

    protected List<Integer> getSelectedIds() {
        return this.selectedIds;
    }

    protected long getMask() {
        return this.mask;
    }

    protected String getGroup() {
        return this.group;
    }

    public void setFilter(String filter2) {
        this.filter = filter2;
    }

    public void setApplied(boolean applied2) {
        this.applied = applied2;
    }

    public void setActive(boolean active2) {
        this.active = active2;
    }

    public void setPendingUpdate(Account pendingUpdate2) {
        this.pendingUpdate = pendingUpdate2;
    }

    @Override
    protected OrderBookBase getSource() {
        return this.orderHandle;
    }

    @Override
    protected ObjectComparator getComparator(List<Row> rows) {
        ObjectComparator comp = null;
        if (this.mode == MODE_SORTED) {
            comp = numericComparator;
        } else if (this.mode == MODE_GROUPED) {
            comp = ComparatorFactory.create(rows);
        }
        return comp;
    }

    /**
     * The old list is copied before the field is replaced, so the comparison uses the old
     * contents.
     */
    public boolean updateSelectedIds(List<Integer> update) {
        ArrayList<Integer> old_selected = new ArrayList<>(this.selectedIds);
        this.selectedIds = update;
        return FieldIds.listsDiffer(old_selected, this.selectedIds);
    }

    /**
     * Each id sets the bit at that position, so ids [0, 3] on mask 0 give 9. Bits only accumulate
     * and are never cleared here. Long shift distances are taken modulo 64, so an id of 64 sets
     * bit 0.
     */
    public void addSelection(List<Integer> selection) {
        if (!AppLog.isEmptyList(selection)) {
            Iterator iterator = selection.iterator();
            while (iterator.hasNext()) {
                this.mask |= 1L << ((Integer) iterator.next()).intValue();
            }
        }
    }

    @Override
    public void subscribe() {
        super.subscribe();
        // The table clear is posted and runs later on the dispatcher, while the subscription below
        // starts at once.
        post(new Runnable() {
            @Override
            public void run() {
                BaseOrdersLogic.this.getModel().setFilter(BaseOrdersLogic.this.getModel().getSubtitle());
                BaseOrdersLogic.this.getModel().clearRows();
            }
        });
        Account ref = this.pendingUpdate;
        if (ref == null) {
            ref = getAccountService().getSelectedAccount();
        }
        if (ref != null) {
            // A new handle is made only when an account is known. With no account, the previous
            // handle stays in place.
            refreshHandle();
            subscribeTo(ref);
        }
    }

    private void refreshHandle() {
        // An empty sort key gives a null session key. Otherwise a fresh request id is appended to
        // the sort key, so every subscribe uses a distinct key.
        this.sessionKey = AppLog.isEmpty(this.sortKey) ? null : this.sortKey + LightOrdersCommand.nextRequestId();
        this.orderHandle = getAccountService().newAwFilter(this.sessionKey);
    }

    @Override
    public void unsubscribe() {
        super.unsubscribe();
        if (this.orderHandle != null) {
            this.orderHandle.unsubscribe(getGroup());
        }
    }

    @Override
    public int indexOf(final Object id) {
        Predicate test = new Predicate() {

            @Override
            public boolean test(Object x) {
                OrderItem item = (OrderItem) x;
                // Unlike the alert lookup, a row without a summary throws here instead of failing
                // to match.
                return item.getData().getId().equals(id);
            }
        };
        return getModel().getRows().findIndex(test);
    }

    @Override
    protected boolean isChanged(RowFilter rowFilter, Row row) {
        // A replaced row counts as changed only when the new summary's expiry differs from the old
        // row's from-timestamp, which is its own summary's expiry.
        if ((row instanceof OrderItem) && (rowFilter instanceof ContractSummary)) {
            return !AppLog.isEqualValue(((ContractSummary) rowFilter).getExpiry(), ((OrderItem) row).getFromTs());
        }
        return false;
    }

    /**
     * Needs a non-null handle. Returns false for a null or empty map, or as soon as a value is not
     * a ContractSummary or has a status that is neither finishing nor active. Otherwise it is true
     * only if at least one status is active and not finishing. For example, statuses {finishing,
     * active} give true, while {finishing} alone gives false.
     */
    public boolean hasPendingItems() {
        String status;
        Hashtable<Object, Object> table = this.orderHandle.getOrderMap();
        if (table == null || table.isEmpty()) {
            return false;
        }
        boolean has_pending = false;
        Enumeration<Object> line_keys = table.keys();
        while (true) {
            if (!line_keys.hasMoreElements()) {
                break;
            }
            Object value = table.get(line_keys.nextElement());
            if (!(value instanceof ContractSummary)) {
                has_pending = false;
                break;
            }
            status = ((ContractSummary) value).getDisplayCode();
            if (!OrderStatuses.isFinishingStatus(status)) {
                if (!OrderStatuses.isActiveStatus(status)) {
                    has_pending = false;
                    break;
                }
                has_pending = true;
            }
        }
        return has_pending;
    }

    
}
