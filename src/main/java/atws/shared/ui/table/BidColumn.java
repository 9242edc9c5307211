/*
 * Defines a right-aligned table column that shows a contract's bid, read from the record's second
 * footer and tied to the BID field. The plain factory builds it with the simple width and a double
 * comparator. The related-positions factory builds a variant with its own key and width, plain
 * text content and buy highlighting turned on. Holders created by the column record an
 * accessibility pair for every cell, show a dash instead of an empty bid for contracts with legs
 * when the helper provider enables that, and mark the cell with a diamond for the quote status.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import app.table.Row;
import atws.shared.localization.AppResources.ColorIds;
import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.ResourceIds;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.connection.Providers;
import atws.shared.ui.table.sorting.SortComparator;
import atws.shared.util.UiUtils;
import app.prompt.ContractSpec;
import app.control.BaseItem;
import app.control.ContractRecord;
import app.core.AppLog;
import fields.FieldIds;

/**
 * Column with Bid values.
 */
public class BidColumn extends BaseDataColumn {
    public static TableColumn<? extends Row> create() {
        return withActionHandler(new BidColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
    }

    /**
     * Set only through the three-argument constructor; true makes holders return the theme's buy
     * color from getSortOrder instead of the base value.
     */
    private boolean buyHighlight = false;

    private BidColumn(int widthWeight) {
        this("q.bid", widthWeight);
    }

    private BidColumn(String key, int widthWeight) {
        this(key, widthWeight, false);
    }

    /**
     * All constructors end here, with the fixed COLUMN_5 view id and the localized BID string as
     * the single header label.
     */
    private BidColumn(String key, int widthWeight, boolean isBuyPosition) {
        super(key, widthWeight, Gravity.RIGHT, ViewIds.COLUMN_5, new String[] { atws.shared.localization.AppResources.getString(StringIds.BID) });
        buyHighlight = isBuyPosition;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { FieldIds.BID };
    }

    @Override
    protected String getCellText(BaseItem data) {
        return ((ContractRecord) data).getFooter2();
    }

    @Override
    public CellViewHolder createHolder(View view) {
        // A content type of zero or below means none was set, so the bid price view id is used;
        // the related-positions variant sets TEXT and skips this fallback.
        int contentTypeId = getContentType();
        if (contentTypeId <= 0) {
            contentTypeId = ViewIds.bid_price;
        }

        return new TextCellViewHolder (view, contentTypeId, getWidthWeight()) {
            @Override
            protected String getCellText(BaseItem data) {
                String text = BidColumn.this.getCellText(data);
                // The accessibility pair is set from the raw text, before any dash is substituted.
                UiUtils.setContentDescriptionPair(view, text, "BID_COLUMN");
                ContractSpec parent = data.getParent();
                // The dash needs all four conditions: empty text, the setting on for this context,
                // a parent spec, and that spec having legs; otherwise the text is returned
                // unchanged, even when empty.
                return AppLog.isEmpty((CharSequence) text) && Providers.getHelperProvider().isDashForEmptyEnabled(view.getContext()) && parent != null && parent.hasLegs() ? " - " : text;
            }

            @Override
            protected void bindCell(Row item, int position) {
                // The decoration is set before the base binding, so the text view is already
                // decorated when the base class fills it.
                ColumnDecorations.setDiamondDecoration(getTextView(), quoteStatus(item));
                super.bindCell(item, position);
            }

            @Override
            protected int getSortOrder(Row item) {
                return buyHighlight 
                        ? UiUtils.getThemeColorForView(getView(), ColorIds.buy_blue_100)
                        : super.getSortOrder(item);
            }
        };
    }

    public static TableColumn createForRelatedPositions() {
        // Related positions get the key "rp.bid", a width from resources and buy highlighting; the
        // content type set below keeps createHolder from falling back to the bid price view.
        BidColumn bidColumn = new BidColumn("rp.bid", atws.shared.localization.AppResources.getInteger(ResourceIds.related_positions_bid_column_width), true);
        bidColumn.setContentType(ViewIds.TEXT);
        bidColumn.setSortPriority(LayoutIds.related_pos_text_cell);
        bidColumn.setActionHandler(SortComparator.doubleComparator);
        return bidColumn;
    }
}
