/*
 * Shows alerts from an account tracker in the table, sorted by a date parsed from each row's
 * market code. Subscribing registers the account listener, then stops early if the selected
 * account is already covered by the tracker's pending request. Otherwise it clears the table on
 * the dispatcher and subscribes the tracker with the shared status listener. Rows are matched by
 * the id of their summary, and a replaced row never counts as a change on its own.
 */
package app.orders2;

import account.Account;

import alerts2.AlertService;

import app.core.AppLog;
import app.core.DateTimeUtils;
import app.core.ObjectComparator;
import app.core.OrderBookBase;
import app.core.Predicate;
import app.core.RowFilter;
import app.order.ContractSummary;
import app.table.Row;
import app.table.TableModel;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlertsLogic extends AbstractOrdersLogic {
    
    private final AlertService alertService;
    private FlaggedItem alertItem;
    private static final ObjectComparator dateComparator = new DateComparator();
    
    public AlertsLogic(TableModel model, UiHost dispatcher2) {
        super(model, dispatcher2);
        this.alertService = getAccountService().newAccountTracker();
        this.alertItem = new FlaggedItem((ContractSummary) null, (OrderItem) null);
        this.alertItem.setHighlighted(true);

    }

    protected ObjectComparator getComparator(List<Row> rows) {
        return dateComparator;
    }

    @Override
    protected OrderBookBase getSource() {
        return this.alertService;
    }

    @Override
    public void subscribe() {
        super.subscribe();
        Account ref = getAccountService().getSelectedAccount();
        // If the log helper reports the selected account as already subscribed through the pending
        // request, nothing is cleared or resubscribed.
        if (AppLog.isSubscribed(ref, this.alertService.getPendingRequest())) {
            AppLog.logWithFlag(String.format("AlertsLogic.subscribeData: don't resubscribe since already subscribed to %s", new Object[]{ref}), true);
            return;
        }
        this.dispatcher.post2(new Runnable() {
            @Override
            public void run() {
                AlertsLogic.this.getModel().setFilter(AlertsLogic.this.getModel().getSubtitle());
                AlertsLogic.this.getModel().clearRows();
            }
        });
        // With no selected account the table is still cleared, but no subscription is made.
        if (ref != null) {
            this.alertService.subscribe(ref, getOrdersListener());
        }
    }

    @Override
    public void unsubscribe() {
        super.unsubscribe();
        if (this.alertService != null) {
            this.alertService.unsubscribeAlerts();
        }
    }

    /**
     * Rows whose summary is null never match any id.
     */
    public int indexOf(final Object id) {
        return getModel().getRows().findIndex(new Predicate() {
            @Override
            public boolean test(Object x) {
                OrderItem item = (OrderItem) x;
                return item.getData() != null && item.getData().getId().equals(id);
            }
        });
    }


    /**
     * Always false, so replacing an existing alert row does not by itself mark a batch changed or
     * cause a resort.
     */
    @Override
    protected boolean isChanged(RowFilter rowFilter, Row row) {
        return false;
    }


    /**
     * Orders rows by the date in their market code. Rows without a summary sort first, and a code
     * that fails to parse counts as time zero, so it sorts before any later date. The one Calendar
     * is shared by every use of this static comparator.
     */
    private static class DateComparator implements ObjectComparator {
        private final Calendar calendar;

        private DateComparator() {
            this.calendar = Calendar.getInstance();
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            ContractSummary item1 = ((OrderItem) obj1).getData();
            if (item1 == null) {
                return ((OrderItem) obj2).getData() == null ? 0 : -1;
            }
            ContractSummary item2 = ((OrderItem) obj2).getData();
            if (item2 == null) {
                return 1;
            }
            Date date1 = null;
            Date date2 = null;
            try {
                date1 = DateTimeUtils.parseDate(item1.getMarketCode(), this.calendar);
            } catch (Exception e) {
            }
            try {
                date2 = DateTimeUtils.parseDate(item2.getMarketCode(), this.calendar);
            } catch (Exception e) {
            }
            long time1 = date1 != null ? date1.getTime() : 0;
            long time2 = date2 != null ? date2.getTime() : 0;
            // Compares the longs directly and returns 1, 0 or -1, so no subtraction can overflow.
            if (time1 >= time2) {
                return time1 == time2 ? 0 : 1;
            }
            return -1;
        }
    }


    protected void onBeforeUpdate(List<Row> rows) {
    }
    
    protected void onItemsLoaded(List<Row> items) {
    }
    
}
