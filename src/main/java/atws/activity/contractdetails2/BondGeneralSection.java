/*
 * Bond general section: feeds the general field lists to BondDataSection, the short one by default
 * and the long one after show more, and saves its toggle under the id bond_general.
 */
package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.app.R;
import atws.shared.localization.AppResources;
import app.prompt.ContractInfo;

import java.util.List;

public class BondGeneralSection extends BondDataSection {

    BondGeneralSection(ViewGroup parent, ContractDetailsContext detailsContext, ContractInfo contract) {
        super("bond_general", parent, detailsContext, contract, AppResources.getString(R.string.BOND_GENERAL));
    }

    @Override
    protected List<BondDataField> getItems() {
        return BondDataField.generalItemsA;
    }

    @Override
    protected List<BondDataField> getExpandedItems() {
        return BondDataField.generalItemsB;
    }
}
