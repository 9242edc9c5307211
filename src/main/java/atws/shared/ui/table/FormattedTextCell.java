package atws.shared.ui.table;

import android.view.View;

import app.table.Row;
import atws.shared.connection.Providers;
import app.control.BaseItem;
import app.control.ContractRecord;

abstract class FormattedTextCell extends TextCell {

    FormattedTextCell(View rootView, int horzW, int vertH) {
        super(rootView, horzW, vertH);
    }

    @Override
    protected String getText(BaseItem rec) {
        return rec instanceof ContractRecord ? textOf((ContractRecord) rec) : "";
    }

    /**
     * Integer.MAX_VALUE from intValue means there is no colour for the row, so the provider colour
     * keyed by colorKey is used.
     */
    @Override
    protected int defaultColor(Row r) {
        int background = intValue(r);
        if (background == Integer.MAX_VALUE) {
            background = Providers.getHelperProvider().colorFor(colorKey(r), getColorFor());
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
