/*
 * Base for bond data sections that show a short list of fields and, after the show more button is
 * pressed, a longer one. Subclasses supply both lists, and onSetup caches them before inflation.
 * onInflated builds columns for the short list and wires the button. Each toggle or state restore
 * rebuilds the columns for the chosen list, updates the button text, refreshes the subscription
 * and repaints from the current record. The toggle is saved in the state bundle under the section
 * id.
 */
package atws.activity.contractdetails2;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import app.control.ContractRecord;
import fields.FieldSet;
import app.prompt.ContractInfo;

import java.util.List;

public abstract class BondDataSection extends ContractDetailsSection {

    BondDataSection(String id, ViewGroup parent, ContractDetailsContext detailsContext, ContractInfo contract, String title) {
        super(id, parent, detailsContext, contract, R.layout.contract_details_section_bond_data, title);
    }

    @Override
    public FieldSet getRecordSet() {
        // The subscribed fields follow the visible list. They come from the expanded items only
        // when the show more toggle is on, and no fields are subscribed while the section is
        // collapsed.
        return isExpanded() ? BondDataField.fromItems(expanded2 ? getExpandedItems() : getItems()) : new FieldSet();
    }

    @Override
    protected void onSetup(Object config) {
        bondItemsA = getItems();
        bondItemsB = getExpandedItems();
    }

    @Override
    protected void onInflated() {
        // onSetup must have run first, since bondItemsA is read here.
        columns = new BondDataColumns(getDetailsContext().activity(), getRootView(), bondItemsA, BondDataColumns.ColumnType.VALUE_TYPE);
        showMoreButton = (TextView) getRootView().findViewById(R.id.show_more_btn);
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between the two lists; the button text is updated inside rebuildColumns.
                expanded2 = !expanded2;
                rebuildColumns();
            }
        });
    }

    @Override
    public void updateRecord(ContractRecord cr) {
        if (columns != null) {
            columns.updateRows(cr);
        }
    }

    @Override
    public void restoreState(Bundle outState) {
        // A missing key restores the short list. rebuildColumns uses showMoreButton, so this must
        // run after onInflated.
        expanded2 = outState.getBoolean(getSectionId(), false);
        rebuildColumns();
    }

    @Override
    public void saveState(Bundle bundle) {
        // Writes the toggle into the bundle; restoreState above reads it back.
        bundle.putBoolean(getSectionId(), expanded2);
    }

    private void rebuildColumns() {
        // New columns replace the old ones on the same root view, and the constructor clears the
        // previous rows first.
        columns = new BondDataColumns(getDetailsContext().activity(), getRootView(), expanded2 ? bondItemsB : bondItemsA, BondDataColumns.ColumnType.VALUE_TYPE);
        showMoreButton.setText(!expanded2 ? R.string.SHOW_MORE : R.string.SHOW_LESS);
        // The refresh runs after the toggle, when getRecordSet already reflects the new list.
        if (getSubscription2() != null) {
            getSubscription2().refresh2();
        }
        // New rows start hidden, so the last known record is pushed in at once to fill them.
        updateRecord(getDetailsContext().record());
    }

    protected abstract List<BondDataField> getItems();

    protected abstract List<BondDataField> getExpandedItems();

    private TextView showMoreButton;
    private BondDataColumns columns;
    private List<BondDataField> bondItemsA;
    private List<BondDataField> bondItemsB;
    private boolean expanded2 = false;
}
