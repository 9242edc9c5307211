/*
 * Shows bond features as icon rows that appear only for fields whose value is true, and shows a
 * none label in the title when no field is true. inflateTitle adds the none label to the title's
 * extra container and keeps the section indicator. onInflated builds BOOLEAN_TYPE columns from the
 * feature list cached in onSetup. updateRecord then switches between the none label and an
 * expandable section with its indicator.
 */
package atws.activity.contractdetails2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;
import app.control.ContractRecord;
import fields.FieldSet;
import app.prompt.ContractInfo;

import java.util.List;

public class BondFeaturesSection extends ContractDetailsSection {

    BondFeaturesSection(ViewGroup parent, ContractDetailsContext detailsContext, ContractInfo contract) {
        super("bond_features", parent, detailsContext, contract, R.layout.contract_details_section_bond_features, AppResources.getString(R.string.BOND_FEATURES));
    }

    @Override
    protected void onSetup(Object config) {
        featureItems = BondDataField.featureItems;
    }

    @Override
    protected View inflateTitle(String title) {
        final View v = super.inflateTitle(title);
        final ViewGroup extraTitle = (ViewGroup) v.findViewById(R.id.sectionTitleExtraContainer);
        // The none layout is inflated straight into the title's extra container, so the none label
        // sits beside the title.
        LayoutInflater.from(v.getContext()).inflate(R.layout.contract_details_section_bonds_features_none, extraTitle);
        noneLabel = extraTitle.findViewById(R.id.none_label);
        indicatorView = v.findViewById(R.id.sectionIndicator);
        return v;
    }

    @Override
    protected void onInflated() {
        columns = new BondDataColumns(getDetailsContext().activity(), getRootView(), featureItems, BondDataColumns.ColumnType.BOOLEAN_TYPE);
    }

    @Override
    public void updateRecord(ContractRecord cr) {
        // The record decides whether the section can expand at all. The none label and the
        // indicator are shown in opposite states, so exactly one of them is visible.
        final boolean isExpandable = columns.hasTrueRow(cr);
        UiUtils.setVisibleOrGone(noneLabel, !isExpandable);
        UiUtils.setVisibleOrGone(indicatorView, isExpandable);
        setExpandable(isExpandable);
        // The rows are updated only when at least one feature is true; otherwise they stay as they
        // were.
        if (isExpandable && columns != null) {
            columns.updateRows(cr);
        }
    }

    @Override
    public FieldSet getRecordSet() {
        // Always subscribes to every feature field, even while collapsed, because whether the
        // section can expand depends on their values.
        return BondDataField.fromItems(featureItems);
    }

    private View noneLabel;
    private List<BondDataField> featureItems;
    private BondDataColumns columns;
    private View indicatorView;
}
