/*
 * Renders the text cell of a quote table row, coloring the label by exchange. A selected row's
 * text is hidden. Otherwise the row label is shown, falling back to the quote's symbol when
 * company names are enabled. The color comes from the source quote's exchange, then from the row
 * item's rating, and gray when neither is present.
 */
package atws.activity.quotes;

import android.view.View;
import android.widget.TextView;

import app.core.AppLog;
import app.core.HtmlFormatter;

import data.quote.Quote;
import app.table.OrderRow;
import app.table.Row;
import app.control.BaseItem;

import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.RowCellFactory;
import atws.shared.ui.table.TableColumns;

public class ColorTextRowFactory extends RowCellFactory {

    /**
     * Resolved once per factory and used for labels that have neither an exchange nor a rating.
     */
    private final int grayColor = AppResources.getColor(R.color.GRAY);

    @Override public CellViewHolder createHolder(View parent) {
        return new TableColumns.TextCellHolder(parent) {
            @Override
            public void bind(final Row row) {
                // Selected rows keep their cell but hide the text, clamped to one line, and skip
                // the normal bind.
                if (row.isSelected()) {
                    getTextView().setVisibility(View.INVISIBLE);
                    getTextView().setMaxLines(1);
                } else {
                    super.bind(row);
                }
            }

            @Override
            protected void bind(OrderRow row) {
                TextView textView = getTextView();
                String text = row.getLabel();
                Quote quoteDef = (Quote) row.getSource();
                // The symbol fallback needs an empty label, the company-name setting on and a
                // quote source; otherwise an empty label hides the view.
                if (AppLog.isEmpty(text) && ApplicationSettings.instance.isShowCompanyName() && quoteDef != null) {
                    text = quoteDef.getSymbol();
                }
                if (AppLog.isEmpty(text)) {
                    getTextView().setVisibility(View.GONE);
                } else {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(HtmlFormatter.htmlToText(text));
                    // The exchange of the source quote is tried first; only when it is empty does
                    // the row's own item supply its rating as the color key.
                    String exchange = quoteDef != null ? quoteDef.getExchange() : null;
                    if (AppLog.isEmpty(exchange)) {
                        BaseItem quote = row.getQuote();
                        if (quote != null) {
                            exchange = quote.getRating();
                        }
                    }
                    final int color = !AppLog.isEmpty(exchange) ? colorFor(exchange) : grayColor;
                    textView.setTextColor(color);
                }
            }
        };
    }
}
