/*
 * Defines a right-aligned column whose cells show the last trade size of a contract record. Its
 * handler is attached with the double comparator, and each cell sets the view's content
 * description from the shown text every time the text is read.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.sorting.SortComparator;
import atws.shared.util.UiUtils;
import app.control.BaseItem;
import app.control.ContractRecord;
import fields.FieldIds;
import app.table.Row;

/**
 * Column of the size of the last trade of the record's contract: "q.lst.sz" in the quotes.
 */
public class ListSizeColumn extends BaseDataColumn {
		public ListSizeColumn(int width) {
			super("q.lst.sz", width, Gravity.RIGHT, R.id.COLUMN_6, AppResources.getString(R.string.LAST_SIZE));
		}

		public static TableColumn<? extends Row> create() {
			return withActionHandler(new ListSizeColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
		}

		@Override
		public Integer[] getFieldIds() {
			return new Integer[]{FieldIds.LAST_SIZE};
		}

		@Override
		protected String getCellText(BaseItem item) {
			// Only contract records may reach this column; any other item fails the cast with a
			// ClassCastException.
			return ((ContractRecord) item).getLastSize();
		}

		@Override
		public CellViewHolder createHolder(View view) {
			int contentType = getContentType();
			return new RecordCell(view, contentType, getWidthWeight()) {
				@Override
				protected String getCellText(BaseItem item) {
					String text = ListSizeColumn.this.getCellText(item);
					// Runs on each text read, so the content description follows the current size.
					UiUtils.setContentDescriptionPair(view, text, "LAST_SIZE_COLUMN");
					return text;
				}
			};
		}
}
