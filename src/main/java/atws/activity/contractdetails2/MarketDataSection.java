/*
 * Contract details section for market data: one headline value in the title and, when expanded,
 * columns of further fields. onSetup picks left and right field lists by security type, builds a
 * FieldSet for each, and creates the title row from the first right field. The section is hidden
 * for security types it does not handle. onInflated builds the columns from the fields in left but
 * not in right. updateRecord derives a quote state code and feeds it to the title row every time
 * and to the columns only while expanded.
 */
package atws.activity.contractdetails2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activityhelper.ActivityHelper;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.util.UiUtils;
import fields.FieldSet;
import app.control.Control;
import app.control.ContractRecord;
import app.core.AppLog;
import app.prompt.ContractInfo;
import app.prompt.SecType;

import java.util.ArrayList;
import java.util.List;

class MarketDataSection extends ContractDetailsSection {

    public static CdSectionWrapperId defaultLayout = CdSectionWrapperId.MKT_DATA;

    private List<DetailField> left;
    private List<DetailField> right;
    /**
     * The left fields minus the right ones; only these appear in the columns.
     */
    private List<DetailField> visibleFields;

    @Override
    public FieldSet getRecordSet() {
        return isExpanded() ? leftAdapter : rightAdapter;
    }

    private FieldSet leftAdapter;
    private FieldSet rightAdapter;

    MarketDataSection(ViewGroup parent, ContractDetailsContext contractDetailsContext, ContractInfo contractInfo) {
        super(
            defaultLayout.getId(),
            parent,
            contractDetailsContext,
            contractInfo,
            R.layout.contract_details_section_mkt_data,
            defaultLayout.getCaptionId()
        );
    }

    protected void onSetup(Object sectionData) {
        SecType secType = SecType.forCode(getDataSource().getSecType());
        if (secType.equals(SecType.STOCK) || secType.equals(SecType.CFD)) {
            left = DetailField.STOCK_LEFT;
            right = DetailField.STOCK_RIGHT;
        } else if (secType.equals(SecType.FUTURE)) {
            left = DetailField.FUTURE_LEFT;
            right = DetailField.FUTURE_RIGHT;
        } else if (secType.equals(SecType.OPTION) || secType.equals(SecType.FUTURES_OPTION) || secType.equals(SecType.BAG)) {
            left = DetailField.OPTION_LEFT;
            right = DetailField.OPTION_RIGHT;
        } else if (secType.equals(SecType.INDEX)) {
            left = DetailField.INDEX_LEFT;
            right = DetailField.INDEX_RIGHT;
        } else if (secType.equals(SecType.WARRANT) || secType.equals(SecType.INDEX_OPTION)) {
            left = DetailField.WARRANT_LEFT;
            right = DetailField.WARRANT_RIGHT;
        } else if (secType.equals(SecType.FOREX) || secType.equals(SecType.COMMODITY)) {
            left = DetailField.FOREX_LEFT;
            right = DetailField.FOREX_RIGHT;
        } else {
            left = new ArrayList<>();
            right = new ArrayList<>();
            getRootView().setVisibility(View.GONE);
        }

        // For example, with left [A, B, C] and right [C], visibleFields is [A, B]; removeAll drops
        // every occurrence of a right field.
        visibleFields = new ArrayList<>(left);
        visibleFields.removeAll(right);
        leftAdapter = DetailField.toFieldSet(left);
        rightAdapter = DetailField.toFieldSet(right);

        // The title row shows only the first right field.
        rowHolder = new MarketDataRow(getRootView(), right);
    }

    @Override
    protected View inflateTitle(String title) {
        View rootView = super.inflateTitle(title);
        ViewGroup extra = (ViewGroup) rootView.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater li = LayoutInflater.from(rootView.getContext());
        li.inflate(R.layout.contract_details_section_mkt_data_value, extra);
        return rootView;
    }

    protected void onInflated() {
        // Columns are built on inflation from visibleFields; until then updateRecord updates
        // the title row only.
        columnsHolder = new MarketDataColumns(getDetailsContext(), getDataSource(), visibleFields);
    }

    private MarketDataColumns columnsHolder;
    private MarketDataRow rowHolder;

    @Override
    public void updateRecord(ContractRecord record) {
        // One state code drives the colors of both the title row and the columns.
        int state = UiUtils.getQuoteStatusCode(record, record.getQuoteStatus(), false);

        // rowHolder is created in onSetup, so updateRecord relies on setup having run first.
        rowHolder.updateValue(record, state);
        if (isExpanded() && columnsHolder != null) {
            columnsHolder.updateWithState(record, state);
        }
    }

    /**
     * The title's headline value for the first right field, with its own copies of the theme
     * colors.
     */
    private class MarketDataRow {
        private TextView valueView, labelView;
        private DetailField field;

        private final int haltedBgColor;
        private final int delayedBgColor;
        private final int primaryTextColor;
        private final int haltedFgColor;
        private final int frozenFgColor;

        MarketDataRow(View actionView, List<DetailField> fields) {
            valueView = (TextView) actionView.findViewById(R.id.value);
            labelView = (TextView) actionView.findViewById(R.id.label);
            // With no fields, the label stays empty and field stays null; both views start hidden.
            if (fields.size() > 0) {
                field = fields.get(0);
                labelView.setText(field.getLabelId());
            }

            valueView.setVisibility(View.GONE);
            labelView.setVisibility(View.GONE);

            Context context = actionView.getContext();
            haltedBgColor = UiUtils.resolveThemeColor(context, R.attr.halted_bg);
            delayedBgColor = UiUtils.resolveThemeColor(context, R.attr.delayed_bg);
            primaryTextColor = UiUtils.resolveThemeColor(context, R.attr.primary_text);
            haltedFgColor = UiUtils.resolveThemeColor(context, R.attr.halted_fg);
            frozenFgColor = UiUtils.resolveThemeColor(context, R.attr.frozen_fg);
        }

        void updateValue(ContractRecord record, int state) {
            // A missing field yields an empty string, which leaves the views hidden.
            String newValue = field != null ? field.getValueText(record) : "";
            // The views are made visible only when the text is not blank; a blank value leaves
            // their visibility unchanged.
            if (!AppLog.isBlank(newValue)) {
                valueView.setVisibility(View.VISIBLE);
                labelView.setVisibility(View.VISIBLE);
            }

            valueView.setText(newValue);

            applyColors(valueView, state);
        }

        // state 1: delayed, 5: stopped, 6: frozen
        private void applyColors(TextView valueView, int state) {
            // Background: delayed for state 1, halted when stopped, transparent black otherwise.
            // Text: halted when stopped, frozen for state 6, primary otherwise. Stopped means
            // state 5 without stop authorization.
            boolean stopped = state == 5 && !Control.getInstance().stopAuth().isAvailable();
            valueView.setBackgroundColor(state == 1 ? delayedBgColor : (stopped ? haltedBgColor : AppResources.getColor(R.color.transparent_black)));
            valueView.setTextColor(stopped ? haltedFgColor : (state == 6 ? frozenFgColor : primaryTextColor));
        }
    }
}
