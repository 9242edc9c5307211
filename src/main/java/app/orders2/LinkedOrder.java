/*
 * Order logic that subscribes the handle to the orders of one linked id. At each subscribe it
 * passes the filter, mask, selected ids, status listener and group as they stand at that moment.
 * The constructor without a group uses the base default group.
 */
package app.orders2;

import account.Account;

import app.table.TableModel;

import java.util.List;

public class LinkedOrder extends BaseOrdersLogic {
    
    private final Long linkedId;
    
    public LinkedOrder(TableModel model, UiHost dispatcher, Long id, long mask2, List<Integer> ids, int mode2, String sortKey2) {
        super(model, dispatcher, mask2, ids, mode2, sortKey2);
        this.linkedId = id;
    }

    public LinkedOrder(TableModel model, UiHost dispatcher, Long id, long mask2, List<Integer> ids, int mode2, String group2, String sortKey2) {
        super(model, dispatcher, mask2, ids, mode2, group2, sortKey2);
        this.linkedId = id;
    }

    @Override
    public void subscribeTo(Account account) {
        getOrderHandle().subscribeById(account, this.linkedId, hasFilter(), getFilter(), getMask(), getSelectedIds(), getOrdersListener(), getGroup());
    }

}
