/*
 * Host services that row items need: the pausable table model, a factory that wraps an order node
 * in a DataItem, task posting and refresh.
 */
package app.ui.base;

import atws.shared.ui.table.PausableTableModel;
import app.fix.OrderNode;

public interface ItemHost
{
    PausableTableModel getPortfolio();

    DataItem createItem(OrderNode position);

    void post(Runnable r);

    void refresh();
}
