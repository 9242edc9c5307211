/*
 * Lays out a list of bond data fields as rows in one or two column containers, then fills or
 * queries those rows from a contract record. The constructor empties the columns and puts the
 * first half of the fields, rounded up, in the first column and the rest in the last. It inflates
 * one row view per field and wraps it either as a name/value row or as a picture row, depending on
 * the column type. Every row starts hidden, so nothing shows until updateRows is called.
 * Name/value rows show only when their value is not empty, and picture rows show only when their
 * value parses as true.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.options.ValueCell;
import atws.shared.ui.component.PrivacyMode;
import atws.shared.util.UiUtils;
import app.control.ContractRecord;
import app.core.AppLog;

import java.util.ArrayList;
import java.util.List;

public class BondDataColumns {
    public BondDataColumns(Activity activity, View rootView, List<BondDataField> params, ColumnType type) {
        // The first column must exist in the layout. The second is optional: without it there is
        // one group, and every field goes to the first column.
        columnGroups.add((ViewGroup) rootView.findViewById(R.id.bond_data_column1));
        final ViewGroup column2 = (ViewGroup) rootView.findViewById(R.id.bond_data_column2);
        if (column2 != null) {
            columnGroups.add(column2);
        }
        // free existed views
        for (ViewGroup list : columnGroups) {
            list.removeAllViews();
        }
        for (int i = 0; i < params.size(); i++) {
            final BondDataField param = params.get(i);
            final ViewGroup container;
            // the first part of the rows goes to the first column, the rest to the last column
            if (i < ((double) params.size()) / columnGroups.size()) {
                container = columnGroups.get(0);
            } else {
                container = columnGroups.get(columnGroups.size() - 1);
            }
            // The layout is inflated with attachToRoot false and then added explicitly. The row
            // class chosen on the next lines must match it, because each class looks up the ids of
            // its own layout.
            final View view = activity.getLayoutInflater().inflate(type == ColumnType.VALUE_TYPE ? R.layout.bond_data_name_value : R.layout.contract_details_pic_value, container, false);
            container.addView(view);
            // Rows are kept in field order, and updateRows and hasTrueRow walk them in that order.
            rows.add(type == ColumnType.VALUE_TYPE ? new NameValueRow(view, param) : new PicValueRow(view, param));
        }
    }

    public void updateRows(final ContractRecord cr) {
        for (ColumnRow row : rows) {
            row.update(cr);
        }
    }

    /**
     * Returns true at the first row whose value parses as true, ignoring case. A null value, any
     * other text or an empty row list gives false.
     */
    public boolean hasTrueRow(ContractRecord cr) {
        for (ColumnRow row : rows) {
            if (Boolean.parseBoolean(row.getValue(cr))) {
                return true;
            }
        }
        return false;
    }

    public enum ColumnType { VALUE_TYPE, BOOLEAN_TYPE }

    private interface ColumnRow {
        void update(ContractRecord cr);

        String getValue(ContractRecord cr);
    }

    private class NameValueRow extends ValueCell implements ColumnRow {
        NameValueRow(View view, final BondDataField field) {
            // The value text goes to R.id.value through ValueCell with normal privacy mode, while
            // the label is set directly below.
            super(view, R.id.value, PrivacyMode.NORMAL);
            rowView = view;
            this.field = field;
            final TextView label = UiUtils.findTextViewById(getView(), R.id.label);
            final int labelResId = field.getLabelRes();
            // A label resource of zero or less means the field has no label, so the text is
            // cleared rather than left as the layout's default.
            if (labelResId > 0) {
                label.setText(labelResId);
            } else {
                label.setText("");
            }
            // The row stays hidden until update finds a non-empty value.
            rowView.setVisibility(View.GONE);
        }

        @Override
        public void update(final ContractRecord cr) {
            final String value = getValue(cr);
            setText(value);
            // hide the row when the value is empty
            UiUtils.setVisibleOrGone(rowView, !AppLog.isEmpty(value));
        }

        @Override
        public String getValue(final ContractRecord cr) {
            return field.getValue(cr);
        }

        private final View rowView;
        private BondDataField field;
    }

    private class PicValueRow implements ColumnRow {
        PicValueRow(View view, final BondDataField field) {
            rowView = view;
            this.field = field;
            final TextView label = UiUtils.findTextViewById(view, R.id.label);
            final int labelResId = field.getLabelRes();
            if (labelResId > 0) {
                label.setText(labelResId);
            } else {
                label.setText("");
            }
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            final int iconResId = field.getIconRes();
            if (iconResId > 0) {
                // Without an icon resource the image keeps whatever the layout defines.
                icon.setImageResource(iconResId);
            }
            rowView.setVisibility(View.GONE);
        }

        @Override
        public void update(final ContractRecord cr) {
            final String value = getValue(cr);
            // The value is never shown as text; it only decides visibility, and only the string
            // true, in any case, makes the row visible.
            UiUtils.setVisibleOrGone(rowView, Boolean.parseBoolean(value));
        }

        @Override
        public String getValue(final ContractRecord cr) {
            // A record without JSON data yields null, which parseBoolean treats as false, so the
            // row stays hidden and hasTrueRow skips it.
            return cr.getJsonData() != null ? field.getValue(cr) : null;
        }

        private final View rowView;
        private BondDataField field;
    }

    /**
     * Holds one or two groups, in layout order; index 0 is always the first column.
     */
    private final List<ViewGroup> columnGroups = new ArrayList<ViewGroup>();
    private ArrayList<ColumnRow> rows = new ArrayList<ColumnRow>();
}
