/*
 * Order logic that subscribes the handle to the orders of one ContractSpec, passing the filter
 * settings, status listener and group at each subscribe. setPosition swaps the spec, and the
 * change takes effect only on the next subscribe.
 */
package app.orders2;

import account.Account;

import app.prompt.ContractSpec;
import app.table.TableModel;

import java.util.List;

public class PositionOrder extends BaseOrdersLogic {
    
    private ContractSpec position;

    public PositionOrder(TableModel model, UiHost dispatcher, ContractSpec spec, long mask, List<Integer> ids, int mode2, String underlying, String current) {
        super(model, dispatcher, mask, ids, mode2, underlying, current);
        this.position = spec;
    }

    @Override
    public void subscribeTo(Account account) {
        getOrderHandle().subscribe(account, this.position, hasFilter(), getFilter(), getMask(), getSelectedIds(), getOrdersListener(), getGroup());
    }

    public ContractSpec getPosition() {
        return this.position;
    }

    public void setPosition(ContractSpec spec) {
        this.position = spec;
    }

}
