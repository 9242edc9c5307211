/*
 * Column of a contract record's getTag text under the LOW header, for field id LOW, sorted as
 * numbers; its cells add pips after each update.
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

public class LowColumn extends BaseDataColumn {
		public LowColumn(int width) {
			super("q.low", width, Gravity.RIGHT, R.id.COLUMN_6, AppResources.getString(R.string.LOW));
		}

		public static TableColumn<? extends Row> create() {
			// The double comparator makes getCellData parse the text into numbers; createPartition
			// sets the same comparator as a header handler instead.
			return withActionHandler(new LowColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
		}

		/** The column in the partitioned portfolio: the same cells under the partition header. */
		public static TableColumn<? extends Row> createPartition() {
			return withHeaderActionHandler(new LowColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
		}

		@Override
		public Integer[] getFieldIds() {
			return new Integer[]{FieldIds.LOW};
		}

		@Override
		protected String getCellText(BaseItem item) {
			// Precondition: the item is a ContractRecord; any other type throws
			// ClassCastException.
			return ((ContractRecord) item).getTag();
		}

		@Override
		public CellViewHolder createHolder(View view) {
			int contentType = getContentType();
			// The content description is set once per holder, from the content type.
			UiUtils.setContentDescriptionRes(view, contentType, "LOW_COLUMN");
			return new RecordCell(view, contentType, getWidthWeight()) {
				@Override
				protected String getCellText(BaseItem item) {
					// Delegating keeps the cell text and the sort data from the same source.
					return LowColumn.this.getCellText(item);
				}

				@Override
				protected void updateRow(Row row, int position) {
					// Pips come after super.updateRow, computed on the row's displayedText.
					super.updateRow(row, position);
					ColumnDecorations.setPips(decimalsProvider(row), textView(), displayedText(row));
				}
			};
		}

	}
