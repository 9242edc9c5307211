package atws.shared.ui.table;

import android.view.View;

import app.table.Row;
import atws.shared.connection.Providers;
import app.control.BaseItem;
import app.control.ContractRecord;

abstract class FormattedTextCell extends RecordCell {

    FormattedTextCell(View rootView, int horzW, int vertH) {
        super(rootView, horzW, vertH);
    }

    @Override
    protected String getCellText(BaseItem rec) {
        return getText(rec);
    }

    protected String getText(BaseItem rec) {
        return rec instanceof ContractRecord ? textOf((ContractRecord) rec) : "";
    }

    /** A color that the row has of its own, Integer.MAX_VALUE for none. */
    protected int intValue(Row r) {
        return Integer.MAX_VALUE;
    }

    /**
     * Integer.MAX_VALUE from intValue means there is no colour for the row, so the provider colour
     * of the row's text is used.
     */
    @Override
    protected int defaultColor(Row r) {
        int background = intValue(r);
        if (background == Integer.MAX_VALUE) {
            background = Providers.getHelperProvider().getPriceColor(getText(r), getContext());
        }
        return background;
    }

    /**
     * Same MAX_VALUE rule: with no row colour, the base colour from the value is used.
     */
    @Override
    protected int colorForRow(Row r, int value) {
        final int background = intValue(r);
        if (background == Integer.MAX_VALUE) {
            return super.colorForRow(r, value);
        }
        return background;
    }

    protected abstract String textOf(ContractRecord rec);
}
