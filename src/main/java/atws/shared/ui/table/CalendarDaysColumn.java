/*
 * Defines the calendar-days-to-last-trading-day column, sorted with the double comparator and
 * sized by a weight read from resources. Its cells are AbstractTextCell holders whose text is the
 * contract record's data label. After the base styling, each bind also applies pips decorations
 * from the row's pips source to the text view. Extracting text sets the view's content description
 * pair tagged QUOTES_CALENDAR_DAYS_TO_LTD_COLUMN.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.table.Row;
import atws.shared.ResourceIds;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.sorting.SortComparator;
import atws.shared.util.UiUtils;
import app.control.BaseItem;
import app.control.ContractRecord;
import fields.FieldIds;

public class CalendarDaysColumn extends BaseDataColumn {

    /**
     * Because the field is static final, the weight is read once when the class loads and every
     * column instance shares it.
     */
    private static final int columnWeight = AppResources.getInteger(ResourceIds.quotes_calendar_day_to_ltd_weight);

    public CalendarDaysColumn(int columnWidth) {
        super(
                "q.cldr.days",
                columnWidth,
                Gravity.RIGHT,
                ViewIds.COLUMN_6,
                AppResources.getString(StringIds.CALENDAR_DAYS_TO_LTD_LONG)
        );
    }

    public static TableColumn<? extends Row> create() {
        return withActionHandler(new CalendarDaysColumn(columnWeight), SortComparator.doubleComparator);
    }

    @Override
    public String getTitle() {
        return AppResources.getString(StringIds.CALENDAR_DAYS_TO_LTD_SHORT);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{FieldIds.CALENDAR_DAYS_TO_LTD};
    }

    @Override
    protected String getCellText(BaseItem item) {
        // The text is the record's data label, not a lookup by CALENDAR_DAYS_TO_LTD, and the item
        // must be a ContractRecord.
        return ((ContractRecord) item).getDataLabel();
    }

    @Override
    public CellViewHolder createHolder(final View view) {
        final int contentType = getContentType();
        return new AbstractTextCell(view, contentType, getWidthWeight()) {
            @Override
            protected String extractText(BaseItem item) {
                String result = CalendarDaysColumn.this.getCellText(item);
                UiUtils.setContentDescriptionPair(view, result, "QUOTES_CALENDAR_DAYS_TO_LTD_COLUMN");
                return result;
            }

            @Override
            protected void applyStyle(Row row, int value) {
                // Base styling runs first, so the pips are applied to a text view that is already
                // styled for this row.
                super.applyStyle(row, value);

                ColumnDecorations.setPips(getPipsSource(row), getTextView(), getText(row));
            }
        };
    }
}
