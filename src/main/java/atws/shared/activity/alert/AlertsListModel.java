/*
 * Provides the table model behind the alerts list, wrapping an AlertsLogic that gets this model in
 * both of its constructor roles. Rows from the logic are turned into FlaggedItem objects through
 * resolve. Refresh, subscribe and unsubscribe are passed on to the logic. Messages go to the
 * current state provider's message state, or to a long Toast when there is no provider.
 */
package atws.shared.activity.alert;

import android.widget.Toast;

import atws.shared.activity.liveorders.LiveOrderBaseRow;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.ui.table.BaseTableAdapter;
import app.core.RowFilter;
import app.orders2.AlertsLogic;
import app.orders2.FlaggedItem;
import app.orders2.OrderItem;
import app.table.Row;
import app.order.ContractSummary;

public class AlertsListModel extends LiveOrderBaseRow<AlertsLogic> {

    public OrderItem createRow(RowFilter orderFilter, Row stocksRow) {
        // The filter must be a ContractSummary and the row an OrderItem, or the casts throw
        // ClassCastException.
        return new FlaggedItem((ContractSummary)orderFilter, (OrderItem)stocksRow);
    }

    @Override
    public Row resolve(RowFilter orderFilter, Row stocksRow) {
        return createRow(orderFilter, stocksRow);
    }

    public AlertsListModel(BaseTableAdapter table) {
        // setModel installs the logic so that getModel in the lifecycle methods returns it.
        AlertsLogic logic = new AlertsLogic(this, this);
        setModel(logic);
    }

    @Override
    public void showMessage(String message) {
        // With no state provider available, the message still appears as a long Toast using the
        // service provider's context.
        SubscriptionHost host = Providers.getActivityProvider().getStateProvider();
        if (host != null) {
            host.getMessageState().showMessage(message);
        } else {
            Toast.makeText(Providers.getServiceProvider().getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    public void refresh() {
        getModel().refresh();
    }

    /**
     * Drops the rows of an earlier display.
     */
    public void reset() {
        clearRows();
    }

    public void subscribe() {
        getModel().subscribe();
    }

    public void unsubscribe() {
        getModel().unsubscribe();
    }

    @Override
    public String getHeader() {
        // The header carries the no-alerts text.
        return AppResources.getString(StringIds.NO_ALERTS);
    }
}
