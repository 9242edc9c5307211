/*
 * Defines the non-sortable ask exchange column, whose cells show a contract record's
 * ASK_NBBO_EXCHANGE_CODES field in the nbbo partition layout. The column asks for two fields. Its
 * holder is a LinkedPortfolioCell whose link text is the same value that getCellText returns. Each
 * time the holder extracts text, it also sets the view's content description pair with the tag
 * ASK_NBBO_COLUMN.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.table.Row;
import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;
import app.control.BaseItem;
import app.control.ContractRecord;
import fields.FieldIds;

public class AskExchangeColumn extends BaseDataColumn {

    public AskExchangeColumn(int columnWidth) {
        super(
                "q.ask.nbbo.ec",
                columnWidth,
                Gravity.RIGHT,
                ViewIds.COLUMN_6,
                AppResources.getString(StringIds.ASK_NBBO_EXCHANGE_CODES));
    }

    public static TableColumn<? extends Row> create() {
        // The null action handler matches isSortable returning false; the other columns here pass
        // a sort comparator.
        return withActionHandler(new AskExchangeColumn(simpleColumnWidthPercent), null);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{FieldIds.ASK_EXCHANGE, FieldIds.ASK_NBBO_EXCHANGE_CODES};
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.nbbo_partition_text_cell;
    }

    @Override
    protected String getCellText(BaseItem item) {
        // The item must be a ContractRecord because of the cast; the field value is returned
        // without formatting.
        return ((ContractRecord) item).getFieldValue(FieldIds.ASK_NBBO_EXCHANGE_CODES);
    }

    @Override
    public CellViewHolder createHolder(final View view) {
        int contentType = getContentType();
        return new LinkedPortfolioCell(view, contentType, getWidthWeight()) {
            @Override
            protected String extractText(BaseItem result) {
                // The text itself comes from LinkedPortfolioCell; this override only adds the
                // accessibility description.
                final String extractedText = super.extractText(result);
                UiUtils.setContentDescriptionPair(view, extractedText, "ASK_NBBO_COLUMN");
                return extractedText;
            }

            @Override
            protected String buildLinkText(BaseItem record) {
                return getCellText(record);
            }
        };
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public String getTitle() {
        return AppResources.getString(StringIds.ASK_EX);
    }
}
