/*
 * Base for table columns backed by a row's record. A row yields its record only when it is an
 * unselected QuoteHolder. A subclass turns that record into text, and getCellData hands sorting
 * either that text or a number parsed from it.
 */
package atws.shared.ui.table;

import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.sorting.SortComparator;
import app.core.NumberFormats;
import app.control.BaseItem;
import app.table.QuoteHolder;
import app.table.Row;

public abstract class BaseDataColumn extends TableColumn<Row> implements RelatedIdsProvider {
	/**
	 * Width percent read from resources once, at class load; the column factories pass it as the
	 * width.
	 */
	protected static final int simpleColumnWidthPercent = AppResources.getInteger(R.integer.simple_column_width_percent);

	public BaseDataColumn(int width, int alignment, int titles, String... headers) {
		this("no", width, alignment, titles, headers);
	}
	
	public BaseDataColumn(String key, int width, int alignment, int titles, String... headers) {
		super(key, width, alignment, titles, headers);
	}

	static BaseItem getPrimaryRecord(Row row) {
		// Selected rows and rows that are not QuoteHolder have no record, so they return null.
		return row instanceof QuoteHolder && !row.isSelected() ? ((QuoteHolder) row).getQuote() : null;
	}

	static BaseItem getSecondaryRecord(Row row) {
		return row instanceof QuoteHolder && !row.isSelected() ? ((QuoteHolder) row).getPrimaryQuote() : null;
	}

	@Override
	public final Object getCellData(Row tableRow) {
		BaseItem item = getSecondaryRecord(tableRow);
		if (item == null)
			return "";

		final Object result;
		String text = getCellText(item);
		// Columns sorted by the shared double comparator get a Double; text that parseFormatted
		// rejects gives null rather than an exception.
		if (getActionHandler() == SortComparator.doubleComparator) {
            Double number = null;
            try {
                number = NumberFormats.parseFormatted(text);
            }catch (Exception ignored){}
            result = number;
		} else {
			result = text;
		}
		return result;
	}

	/**
	 * Returns null unless a subclass overrides it.
	 */
	protected String getCellText(BaseItem item) {
		return null;
	}
}
