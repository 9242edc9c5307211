/*
 * Bond description section: feeds the description field lists to BondDataSection, the short one by
 * default and the long one after show more, and saves its toggle under the id bond_description.
 */
package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.app.R;
import atws.shared.localization.AppResources;
import app.prompt.ContractInfo;

import java.util.List;

public class BondDescriptionSection extends BondDataSection {

    BondDescriptionSection(ViewGroup parent, ContractDetailsContext detailsContext, ContractInfo contract) {
        super("bond_description", parent, detailsContext, contract, AppResources.getString(R.string.BOND_DESCRIPTION));
    }

    @Override
    protected List<BondDataField> getItems() {
        return BondDataField.descriptionItemsA;
    }

    @Override
    protected List<BondDataField> getExpandedItems() {
        return BondDataField.descriptionItemsB;
    }
}
