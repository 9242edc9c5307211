/*
 * Supplies the one table column used by the book trader adapter. Its holder binds a whole TradeRow
 * into a row view of three cells: bid and ask size cells at 33% width each and a center price cell
 * at 34%. Binding passes the primary and secondary columns to the bid and ask cells, sets the
 * price label and its text color, and picks a background color for the price cell.
 */
package atws.shared.activity.booktrader;

import android.content.Context;
import android.view.View;

import app.status.TradeRow;
import app.table.Row;

import atws.shared.localization.AppResources.ColorIds;
import atws.shared.localization.AppResources.ColorIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.Measurable;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.UiUtils;

public class BookTraderRowHolderFactory extends TableColumn {

  @Override
  public CellViewHolder createHolder(View convertView) {
    return new BookTraderRowHolder(convertView);
  }

  private static class BookTraderRowHolder extends CellViewHolder {
    private final PriceBackgroundDrawable priceBackground;
    private final FixedColumnTextView priceView;
    private final BookTraderBidAskCell bidCell;
    private final BookTraderBidAskCell askCell;
    private int primaryTextColor;
    private int windowColor;
    private int selectedColor;

    public BookTraderRowHolder(View root) {
      super(root);
      Context context = root.getContext();
      bidCell = (BookTraderBidAskCell) findCell(root, ViewIds.text_bid, 33);
      askCell = (BookTraderBidAskCell) findCell(root, ViewIds.text_ask, 33);
      priceView = (FixedColumnTextView) findCell(root, ViewIds.text_price, 34);
      priceBackground = new PriceBackgroundDrawable(context);
      priceView.setBackgroundDrawable(priceBackground);
      primaryTextColor = UiUtils.resolveThemeColor(context, ColorIds.primary_text);
      windowColor = UiUtils.resolveThemeColor(context, android.R.attr.windowBackground);
      selectedColor = UiUtils.getThemeSetting();
    }

    /**
     * Each cell gets its width share and, when the row root is Measurable, that root as its
     * measuring parent.
     */
    private View findCell(View root, int id, int widthPercentage) {
      FixedColumnTextView view = (FixedColumnTextView) root.findViewById(id);
      view.textSize(view.getTextSize());
      view.fieldWidthPercentage(widthPercentage);
      if (root instanceof Measurable) {
        view.mesurableParent((Measurable) root);
      }
      return view;
    }

    @Override
    public void bind(final Row r) {
      TradeRow tradeRow = (TradeRow) r;
      bidCell.setSizeInfo(tradeRow.getPrimaryColumn());
      askCell.setSizeInfo(tradeRow.getSecondaryColumn());
      priceView.setText(tradeRow.getLabel());
      int typeColor = tradeRow.getState();
      // -0x1000000 is opaque black as an ARGB int (0xFF000000); a state color with that value is
      // replaced by the theme's primary text color.
      if (typeColor == -0x1000000) {
        typeColor = primaryTextColor;
      }
      priceView.setTextColor(typeColor);
      // The light theme always uses the row's quantity value as the color. The dark theme uses the
      // window background when quantity is -1, and quantity when the state is not opaque black.
      // Failing both, it uses the dark bid color if the bid text is non-empty, else the dark ask
      // color if the ask text is non-empty, else quantity.
      int bgColor = UiUtils.isDarkTheme() ?
          tradeRow.getQuantity() == -1 ? windowColor :
              tradeRow.getState() != -0x1000000 ? tradeRow.getQuantity() :
                  tradeRow.getPrimaryColumn().getText().length() > 0 ? AppResources.getColor(ColorIds.book_trader_bid_bg_dark) :
                      tradeRow.getSecondaryColumn().getText().length() > 0 ? AppResources.getColor(ColorIds.book_trader_ask_bg_dark) :
                          tradeRow.getQuantity() :
          tradeRow.getQuantity();
      priceBackground.setColor(bgColor);
    }
  }
}
