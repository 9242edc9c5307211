/*
 * Row view holder that finds a symbol text view and an exchange text view in the row layout,
 * labels them for accessibility and sets them up as adjustable text. Either view may be missing
 * from the layout, and every setter for a missing view does nothing.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

public abstract class SymbolExchangeHolder extends CellViewHolder {
    private final TextView symbolView;
    /**
     * The symbol view's text size as found at construction; it stays 0 when the layout has no
     * symbol view.
     */
    private float textSize;
    private final TextView exchangeView;

    protected TextView getSymbolView() {
        return symbolView;
    }

    protected float getTextSize() {
        return textSize;
    }

    public SymbolExchangeHolder(View rootView) {
        // Uses the standard symbol and additional info view ids.
        this(rootView, AppResources.ViewIds.SYMBOL, AppResources.ViewIds.ADD_INFO);
    }

    /**
     * The third id names the view that shows the exchange text.
     */
    public SymbolExchangeHolder(View rootView, int symbolId, int exceptinId) {
        super(rootView);
        symbolView = UiUtils.findTextViewById(rootView, symbolId);
        if (symbolView != null) {
            UiUtils.setContentDescriptionPair(symbolView, null, "SYMBOL");
            textSize = symbolView.getTextSize();
            AdjustableTextView.setAdjustableTextParams(rootView, textSize, symbolView);
        }

        exchangeView = UiUtils.findTextViewById(rootView, exceptinId);
        if (exchangeView != null) {
            UiUtils.setContentDescriptionPair(exchangeView, null, "EXCHANGE");
            AdjustableTextView.setAdjustableTextParams(rootView, exchangeView.getTextSize(), exchangeView);
        }

    }

    public void setSymbol(String symbol) {
        if (symbolView != null) {
            symbolView.setText(symbol);
        }
    }

    public void setSymbolColor(int color) {
        if (symbolView != null) {
            symbolView.setTextColor(color);
        }
    }

    public void setExchange(String exchange) {
        if (exchangeView != null) {
            exchangeView.setText(exchange);
        }
    }

    public void setExchangeColor(int color) {
        if (exchangeView != null) {
            exchangeView.setTextColor(color);
        }
    }

    public void setExchangeVisibility(int visibility) {
        if (exchangeView != null) {
            exchangeView.setVisibility(visibility);
        }
    }

}
