/*
 * Holds one table row per strategy item, copying its display strings from the item's columns when
 * it is built. If the previous row with the same key is passed in, its highlighted flag and model
 * carry over, so an expanded row stays expanded when the table is rebuilt. The payload holder is
 * created lazily on first access and is returned as the row's extra.
 */
package atws.activity.pdf;

import app.core.AppLog;
import app.table.Row;
import ar.valsarex.PayloadHolder;
import atws.shared.ui.table.BitmapHolder;
import pdf.PdfColId;
import pdf.RequestMode;
import pdf.StrategyItem;

public class PdfStrategiesTableRow extends Row<BitmapHolder, PayloadHolder> {
    private final String key2;
    private final String name;
    private final String minValue;
    private final String maxValue;
    private final String label;
    private final String hint;
    private final String notes;
    private PayloadHolder strategies;

    public String getName() {
        return name;
    }

    public String getKey2() {
        return key2;
    }

    public String getMinValue() {
        return minValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public String getLabel() {
        return label;
    }

    public String getHint() {
        return hint;
    }

    public String getNotes() {
        return notes;
    }

    public PdfStrategiesTableRow(StrategyItem item, PdfStrategiesTableRow prevRow) {
        key2 = item.getKey();
        name = item.getValue(PdfColId.strategy);
        // Loss and return strings show infinity symbols in place of the text "inf".
        minValue = formatInfinity(item.getValue(PdfColId.maximumLoss));
        maxValue = formatInfinity(item.getValue(PdfColId.maximumReturn));
        label = item.getValue(PdfColId.expectedProfit);
        hint = item.getValue(PdfColId.sharpeRatio);
        notes = item.getValue(PdfColId.price);
        if (prevRow != null) {
            // State is copied only when the keys match; a null prevRow or a different key leaves
            // the row at its defaults.
            if (AppLog.isSameKey(key2, prevRow.getKey2())) {
                setHighlighted(prevRow.isHighlighted());
                setModel(prevRow.getModel());
            }
        }
    }

    private static String formatInfinity(String stringValue) {
        // Replaces every occurrence; for example, "-inf" becomes "-∞" and "inf" becomes "∞".
        return stringValue.replace("inf", "\u221E");
    }

    @Override
    public String getTooltip() {
        return key2.toString();
    }

    @Override
    public Object getValue() {
        return key2;
    }

    @Override
    public PayloadHolder getExtra()
    {
        return getStrategies();
    }

    public PayloadHolder getStrategies() {
        // Built on first access with this row's key and the default mode, then the same instance
        // is returned each time.
        if (strategies == null) {
            strategies = new PayloadHolder(key2, RequestMode.DEFAULT);
        }
        return strategies;
    }

    @Override
    public String toString() {
        return "PdfStrategiesTableRow[name=" + name + ", key=" + key2 + "; expanded=" + isHighlighted() + "]";
    }
}
