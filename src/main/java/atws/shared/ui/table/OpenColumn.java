/*
 * Column of a contract record's open price under the OPEN header, for field id OPEN, sorted as
 * numbers. Its cells refresh the content description with each text and add pips after each
 * update.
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

public class OpenColumn extends BaseDataColumn {
		public OpenColumn(int width) {
			super("q.open", width, Gravity.RIGHT, R.id.COLUMN_6, AppResources.getString(R.string.OPEN));
		}

		public static TableColumn<? extends Row> create() {
			// Plain create sets the double comparator as the action handler, so getCellData parses
			// the text; createPartition sets it on the header instead.
			return withActionHandler(new OpenColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
		}

		/** The column in the partitioned portfolio: the same cells under the partition header. */
		public static TableColumn<? extends Row> createPartition() {
			return withHeaderActionHandler(new OpenColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
		}

		@Override
		public Integer[] getFieldIds() {
			return new Integer[]{FieldIds.OPEN};
		}

		@Override
		protected String getCellText(BaseItem item) {
			// Precondition: the item is a ContractRecord; any other type throws
			// ClassCastException.
			return ((ContractRecord) item).getOpenPrice();
		}

		@Override
		public CellViewHolder createHolder(View view) {
			int contentType = getContentType();
			return new RecordCell(view, contentType, getWidthWeight()) {
				@Override
				protected String getCellText(BaseItem item) {
					String text = OpenColumn.this.getCellText(item);
					// Unlike LowColumn, the description is paired with the current text on each
					// read.
					UiUtils.setContentDescriptionPair(view, text, "OPEN_COLUMN");
					return text;
				}

				@Override
				protected void updateRow(Row row, int position) {
					super.updateRow(row, position);
					// Pips come after super.updateRow, computed on the row's displayedText.
					ColumnDecorations.setPips(decimalsProvider(row), textView(), displayedText(row));
				}
			};
		}
}
