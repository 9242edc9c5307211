/*
 * Order-entry header panel that hosts a value-column table of the bond order fields, fills its
 * rows from a contract record and reports the matching field set.
 */
package atws.activity.orders;

import android.app.Activity;
import android.view.View;

import fields.FieldSet;

import app.control.ContractRecord;

import atws.activity.contractdetails2.BondDataColumns;
import atws.activity.contractdetails2.BondDataField;
import atws.shared.ui.OrderEntryHeaderPanel;

public class OrderTableView extends OrderEntryHeaderPanel {
    private BondDataColumns table;

    public OrderTableView(Activity activity, View topContainer, int id, int btnId, String header, boolean expanded) {
        super(topContainer, id, btnId, header, expanded);
        this.table = new BondDataColumns(activity, getRootView(), BondDataField.ORDER_FIELDS, BondDataColumns.ColumnType.VALUE_TYPE);
    }

    @Override
    protected void onCreateViews() {
        super.onCreateViews();
        hideLegsSum();
    }

    /**
     * Skipped while the table is null; each call refreshes the rows from the given contract.
     */
    public void setData(ContractRecord contract) {
        BondDataColumns bondDataColumns = this.table;
        if (bondDataColumns != null) {
            bondDataColumns.updateRows(contract);
        }
    }

    /**
     * Built from the same ORDER_FIELDS list as the table, so the model matches the displayed rows.
     */
    public FieldSet getModel() {
        return BondDataField.getFieldSet(BondDataField.ORDER_FIELDS);
    }
}
