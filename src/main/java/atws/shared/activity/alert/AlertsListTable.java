/*
 * Binds the alerts list to the alerts_list_row layout with one AlertsTableHeader column.
 * createHelper builds a new AlertsListModel for the table, and getModel returns that helper cast
 * to AlertsListModel.
 */
package atws.shared.activity.alert;

import android.app.Activity;

import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.TableColumn;

public class AlertsListTable extends BindableTableAdapter {

    public AlertsListModel getModel() {
        return (AlertsListModel)getHelper();
    }

    public AlertsListTable(Activity activity, AlertsListModel model) {
        super(activity, model, LayoutIds.alerts_list_row, new TableColumn[] { new AlertsTableHeader() });
    }

    @Override
    protected PausableTableModel createHelper(BindableTableAdapter table) {
        return new AlertsListModel(this);
    }
}
