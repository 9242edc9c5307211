/*
 * A symbol cell that adds a second text view, found by searching up the view tree, and the row's
 * primary and secondary theme text colors. When that view exists, its width is limited according
 * to the given symbol width and its own text size. Subclasses use getColorFor to tone down symbols
 * that OrderRow marks as special.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.table.OrderRow;
import atws.shared.localization.AppResources.ColorIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.util.UiUtils;

public abstract class SymbolCell extends SymbolExchangeHolder {
    private final TextView symbolView2;
    private final int primaryTextColor;
    private final int secondaryTextColor;

    protected TextView getSymbolView2() {
        return symbolView2;
    }

    protected int getPrimaryTextColor() {
        return primaryTextColor;
    }

    protected int getSecondaryTextColor() {
        return secondaryTextColor;
    }

    public SymbolCell(View row) {
        // Uses the standard symbol, add-info and description view ids with a symbol width of 95.
        this(row, ViewIds.SYMBOL, ViewIds.ADD_INFO, ViewIds.DESCRIPTION, 95);
    }

    SymbolCell(View row, int width) {
        this(row, ViewIds.SYMBOL, ViewIds.ADD_INFO, ViewIds.DESCRIPTION, width);
    }

    public SymbolCell(View row, int symbolViewId, int addInfoId, int symbolView2Id, int symbolWidth) {
        super(row, symbolViewId, addInfoId);
        // This lookup may find nothing; then the width limit is skipped, and getSymbolView2
        // returns null to subclasses.
        symbolView2 = (TextView) UiUtils.findViewUpTree(row, symbolView2Id);
        primaryTextColor = UiUtils.getThemeColorForView(row, ColorIds.primary_text);
        secondaryTextColor = UiUtils.getThemeColorForView(row, ColorIds.secondary_text);
        if (symbolView2 != null) {
            WidthLimitedCell.applyWidthLimit(row, symbolWidth, symbolView2.getTextSize(), symbolView2);
        }
    }

    protected int getColorFor(String exchange) {
        // An exchange flagged by OrderRow.isSpecialSymbol gets the secondary color; every other
        // exchange gets the primary color.
        return OrderRow.isSpecialSymbol(exchange) ? secondaryTextColor : primaryTextColor;
    }
}
