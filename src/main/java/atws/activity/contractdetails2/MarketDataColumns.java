/*
 * Lays out market-data fields as label and value rows across one to three column containers in the
 * details view, and repaints them from a ContractRecord and a quote state code. The constructor
 * resolves theme colors, empties the columns and spreads the fields over them in order, wrapping
 * each inflated row in a ColumnRow. updateWithState is the entry point. It ignores state 4, only
 * resets backgrounds for state 2, and otherwise updates the texts before applying the state
 * colors.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.options.ValueCell;
import atws.shared.localization.AppResources;
import atws.shared.ui.component.PrivacyMode;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.PipsProvider;
import atws.shared.util.UiUtils;
import app.control.Control;
import app.control.ContractRecord;
import app.prompt.ContractInfo;

import java.util.ArrayList;
import java.util.List;

public class MarketDataColumns {
    private final ArrayList<ViewGroup> columns;
    private ArrayList<ColumnRow> rows;

    private final int haltedBgColor;
    private final int delayedBgColor;
    private int primaryTextColor;
    private int haltedFgColor;
    private int frozenFgColor;

    private final PipsProvider pipsProvider;

    public MarketDataColumns(ContractDetailsContext context, final ContractInfo info, List<DetailField> fields) {
        // Looked up on every call, so the decimal count follows the current contract record's data
        // count.
        pipsProvider = new PipsProvider() {
            @Override
            public int getPriceDecimals() {
                return Control.getInstance().getContractRecord(info).getDataCount();
            }
        };

        final Activity activity = context.activity();

        haltedBgColor = UiUtils.resolveThemeColor(activity, R.attr.halted_bg);
        delayedBgColor = UiUtils.resolveThemeColor(activity, R.attr.delayed_bg);
        primaryTextColor = UiUtils.resolveThemeColor(activity, R.attr.primary_text);
        haltedFgColor = UiUtils.resolveThemeColor(activity, R.attr.halted_fg);
        frozenFgColor = UiUtils.resolveThemeColor(activity, R.attr.frozen_fg);

        rows = new ArrayList<>();

        columns = new ArrayList<>();
        // The first column is cast without a null check and must exist; the second and third are
        // optional.
        columns.add((ViewGroup) context.findViewById(R.id.mktdata_column1));

        if (context.findViewById(R.id.mktdata_column2) != null) {
            columns.add((ViewGroup) context.findViewById(R.id.mktdata_column2));
        }

        View column3 = context.findViewById(R.id.mktdata_column3);
        if (column3 != null) {
            columns.add((ViewGroup) column3);
        }

        // Emptying the containers first keeps a rebuild from stacking duplicate rows.
        for(ViewGroup vg: columns){
            vg.removeAllViews();
        }

        if (columns.size() != 2) {
            // This removes the gap filler from the caller's own list whenever the layout does not
            // have exactly two columns.
            fields.remove(DetailField.GAP_FILLER);
        }

        // Fields fill the columns top to bottom in order. For 7 fields in two columns, 7/2 = 3.5
        // puts indices 0 to 3 in the first column and 4 to 6 in the second. In three columns, the
        // cut-offs 2.33 and 4.67 give 0 to 2, then 3 to 4, then 5 to 6.
        for (int i = 0; i < fields.size(); i++) {
            DetailField field = fields.get(i);
            ViewGroup column;
            if (columns.size() < 2) {
                column = columns.get(0);
            } else if (columns.size() < 3) {
                column = i < fields.size() / 2d ? columns.get(0) : columns.get(1);
            } else {
                column = i < fields.size() / 3d ? columns.get(0) : i < fields.size() * 2d / 3 ? columns.get(1) : columns.get(2);
            }

            // The row is inflated with attachToRoot false and then added explicitly, so ll is the
            // row itself rather than the column.
            View ll = context.getLayoutInflater().inflate(R.layout.contract_details_name_value_new, column, false );
            column.addView(ll);
            rows.add(new ColumnRow(ll, field));
        }
    }

    private int transparentBlack() {
        return AppResources.getColor(R.color.transparent_black);
    }

    // state 4: nothing to show, 2: halted value
    public void updateWithState(ContractRecord record, int state) {
        // Rows keep their previous text and colors.
        if (state == 4) {
            return;
        }

        if (state == 2) {
            // Only backgrounds change; texts and text colors stay as they were.
            setBackgroundAll(transparentBlack());
            return;
        }
        updateRows(record);
        applyState(state);
    }

    private void updateRows(ContractRecord record) {
        for (ColumnRow row : rows) {
            row.updateRow(record);
        }
    }

    // state 5: stopped, 6: frozen
    private void applyState(int state) {
        // Stopped applies only to state 5 when stop authorization is unavailable. All cells first
        // get the halted or primary text color; if not stopped, rows with a defined field are
        // recolored, to the frozen color for state 6 and to primary otherwise.
        boolean stopped = state == 5 && !Control.getInstance().stopAuth().isAvailable();
        setBackgroundAll(pickColor(stopped, state));

        int textColor = stopped ? haltedFgColor : primaryTextColor;
        for (ValueCell cell : rows) {
            cell.setTextColor(textColor);
        }

        if (!stopped) {
            int defined = state == 6 ? frozenFgColor : primaryTextColor;
            for (ColumnRow row : rows) {
                if (row.hasValue()) {
                    row.setTextColor(defined);
                }
            }
        }
    }

    private void setBackgroundAll(int color) {
        for (ValueCell cell : rows) {
            cell.setBackgroundColor(color);
        }
    }

    // state 1: delayed
    private int pickColor(boolean stopped, int state) {
        // Delayed (1) gives the delayed background, stopped gives halted, and everything else,
        // frozen included, gives transparent black.
        return state == 1 ? delayedBgColor : (stopped ? haltedBgColor : transparentBlack());
    }

    /**
     * The value cell wraps the inflated row's value view; the label is set once and left empty
     * when the field has no positive label id.
     */
    private class ColumnRow extends ValueCell {
        private DetailField field;

        ColumnRow(View viewGroup, DetailField fld) {
            super(viewGroup, R.id.value, PrivacyMode.NORMAL);

            field = fld;

            TextView labelTextView = UiUtils.findTextViewById(getView(), R.id.label);
            int labelId = fld.getLabelId();
            if (labelId > 0) {
                labelTextView.setText(labelId);
            } else {
                labelTextView.setText("");
            }
        }

        void updateRow(ContractRecord record) {
            String updatedText = getRowText(record);
            // Placeholder fields get their pips decoration applied to the text view before the new
            // text is set.
            if (placeholderText()) {
                ColumnDecorations.setPips(pipsProvider, getTextView(), updatedText);
            }

            setText(updatedText);
        }

        String getRowText(ContractRecord record) { return field.getValueText(record);}

        boolean placeholderText() {return field.isPlaceholder();}

        boolean hasValue() {return field.isDefined();}
    }
}
