/*
 * Keeps a table model's rows in step with an order source. The account listener's callback
 * resubscribes, and the status listener's callbacks are posted through the UiHost so that rows
 * change on the dispatcher's thread. On each status batch, updateItems looks up every id in the
 * source from getSource. It removes rows whose order is gone, adds or replaces the rest through
 * dispatcher.resolve, then sorts and trims to the model's row limit if anything changed.
 * Subclasses supply the source, the row lookup, the sort and the change test. onBeforeUpdate and
 * onItemsLoaded are optional hooks around a batch.
 */
package app.orders2;

import account.Account;
import account.AccountChangeListener;

import app.control.Control;
import app.core.AppLog;
import app.core.AppServices;
import app.core.ObjectComparator;
import app.core.ObjectList;
import app.core.OrderBookBase;
import app.core.RowFilter;
import app.order.StatusListener;
import app.table.Row;
import app.table.TableModel;

import java.util.List;

public abstract class AbstractOrdersLogic {
    
    public AbstractOrdersLogic(final TableModel model, final UiHost dispatcher, boolean enabled) {
        super();
        // Account changes may arrive on any thread the account service uses, so the resubscribe is
        // posted to the dispatcher rather than run inline.
        this.accountListener = new AccountChangeListener() {
            @Override // account.AccountChangeListener
            public void onAccountChanged(final Account ref) {
                if (AppLog.isTraceEnabled()) {
                    AppLog.warn("AbstractOrdersLogic: accountChangeEvent. New account is: " + ref);
                }
                dispatcher.post2(new Runnable() { // from class: app.orders2.AbstractOrdersLogic.1.1
                    @Override // java.lang.Runnable
                    public void run() {
                        AbstractOrdersLogic.this.subscribe();
                    }
                });
            }
        };
        this.ordersListener = new StatusListener() { // from class: app.orders2.AbstractOrdersLogic.2
            @Override // app.order.StatusListener
            public void onStatus(final ObjectList list, final boolean done) {
                // this.dispatcher is read only when a callback fires, which is after the
                // constructor has assigned it below.
                AbstractOrdersLogic.this.dispatcher.post2(new Runnable() { // from class: app.orders2.AbstractOrdersLogic.2.1
                    @Override // java.lang.Runnable
                    public void run() {
                        AbstractOrdersLogic.this.updateItems(list, done);
                    }
                });
            }

            @Override // app.order.StatusListener
            public void onError(final String errorMessage) {
                AbstractOrdersLogic.this.dispatcher.post2(new Runnable() { // from class: app.orders2.AbstractOrdersLogic.2.2
                    @Override // java.lang.Runnable
                    public void run() {
                        // On error the filter text becomes the model footer and the rows are
                        // redrawn before the message is shown.
                        model.setFilter(model.getFooter());
                        model.notifyRowsChanged();
                        AbstractOrdersLogic.this.dispatcher.showMessage(errorMessage);
                    }
                });
            }
        };
        this.model = model;
        this.dispatcher = dispatcher;
        this.enabled = enabled;
    }

    protected TableModel getModel() {
        return this.model;
    }

    /**
     * Package-level shortcut that leaves subscribing enabled.
     */
    AbstractOrdersLogic(TableModel model, UiHost dispatcher) {
        this(model, dispatcher, true);
    }

    protected StatusListener getOrdersListener() {
        return this.ordersListener;
    }

    protected Control getAccountService() {
        return Control.getInstance();
    }

    /**
     * When enabled is false, subscribe and unsubscribe do nothing here, though subclass overrides
     * still run their own steps.
     */
    public void subscribe() {
        if (this.enabled) {
            getAccountService().addAccountListener(this.accountListener);
        }
    }

    public void unsubscribe() {
        if (this.enabled) {
            getAccountService().removeAccountListener(this.accountListener);
        }
    }


    /**
     * updates holds order ids, not rows. When too_many is true the existing rows are cleared and
     * the batch is a full replacement, so onBeforeUpdate is skipped and changed starts true.
     * Example: with rows [A,B] and updates [B,C], where B is gone from the source and C is new, B
     * is removed, C is appended, changed becomes true, and then the rows are sorted and trimmed.
     */
    public void updateItems(List updates, boolean too_many) {
        boolean changed = false;
        int len = updates.size();
        List rows = this.model.getRows();
        if (too_many) {
            rows.clear();
            changed = true;
        } else {
            onBeforeUpdate(rows);
        }
        for (int i = 0; i < len; i++) {
            Object id = updates.get(i);
            // A null from the source means the order is gone. An id that is neither in the source
            // nor in the rows is ignored.
            RowFilter item_new = getSource().getOrderById(id);
            // indexOf runs after earlier removals in this loop, so it sees the current row
            // positions.
            int idx = indexOf(id);
            Row item_old = null;
            // see if this item needs to be deleted
            if (item_new == null) {
                if (idx != -1) {
                    rows.remove(idx);
                    changed = true;
                }
                continue;
            }
            if (idx != -1) {
                item_old = (Row) rows.get(idx);
            }
            Row resolved = this.dispatcher.resolve(item_new, item_old);
            if (idx == -1) {
                rows.add(resolved);
                changed = true;
            } else {
                // Once changed is true, isChanged is not called for later rows. A replacement
                // alone marks the batch changed only when isChanged says so.
                if (!changed) {
                    changed = isChanged(item_new, item_old);
                }
                rows.set(idx, resolved);
            }
        }
        if (changed) {
            ObjectComparator comparator = getComparator(rows);
            if (comparator != null) {
                AppServices.getHandler().sort(rows, comparator);
            }
            // A limit of zero or less means no trimming. Otherwise rows past the limit are dropped
            // from the end after sorting, so 7 rows with a limit of 5 keep the first 5.
            int limit = this.model.getRowLimit();
            if (limit > 0) {
                while (rows.size() > limit) {
                    rows.remove(rows.size() - 1);
                }
            }
        }
        // An empty list shows the header as filter text, and any rows set it to an empty string.
        this.model.setFilter(rows.isEmpty() ? this.model.getHeader() : "");
        onItemsLoaded(rows);
        notifyChanged(changed);
    }

    protected abstract int indexOf(Object obj);

    protected abstract ObjectComparator getComparator(List<Row> list);

    protected abstract boolean isChanged(RowFilter rowFilter, Row row);

    protected void onBeforeUpdate(List<Row> rows) {
    }

    protected void onItemsLoaded(List<Row> items) {
    }

    /**
     * With no change, only an empty index notification is sent instead of a full row refresh.
     */
    protected void notifyChanged(boolean has_new_items) {
        if (has_new_items) {
            this.model.notifyRowsChanged();
        } else {
            this.model.notifyIndexes(new int[0]);
        }
    }

    protected abstract OrderBookBase getSource();

    /**
     * Rows are always cleared. A subclass that returns false from isSubscribable gets only the
     * clear, with no resubscribe.
     */
    public void refresh() {
        this.model.clearRows();
        if (isSubscribable()) {
            unsubscribe();
            subscribe();
        }
    }

    public boolean isSubscribable() {
        return true;
    }

    /**
     * Gives subclasses in this package access to the dispatcher's post2.
     */
    void post(Runnable task) {
        this.dispatcher.post2(task);
    }

    private final AccountChangeListener accountListener;
    protected final UiHost dispatcher;
    private boolean enabled;
    private final StatusListener ordersListener;
    private final TableModel model;
}
