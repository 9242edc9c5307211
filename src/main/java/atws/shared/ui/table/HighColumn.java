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
 * Column of the high price of the day of the record's contract: "q.high" in the quotes and the portfolio, the same cells under the partition header in the partitioned portfolio.
 */
public class HighColumn extends BaseDataColumn {
		public HighColumn(int width) {
			super("q.high", width, Gravity.RIGHT, R.id.COLUMN_6, AppResources.getString(R.string.HIGH));
		}

		public static TableColumn<? extends Row> create() {
			return withActionHandler(new HighColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
		}

		/** The column in the partitioned portfolio: the same cells under the partition header. */
		public static TableColumn<? extends Row> createPartition() {
			return withHeaderActionHandler(new HighColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
		}

		@Override
		public Integer[] getFieldIds() {
			return new Integer[]{FieldIds.HIGH};
		}

		@Override
		protected String getCellText(BaseItem item) {
			return ((ContractRecord) item).getHighPrice();
		}

		@Override
		public CellViewHolder createHolder(View view) {
			int contentType = getContentType();
			return new RecordCell(view, contentType, getWidthWeight()) {
				@Override
				protected String getCellText(BaseItem item) {
					String text = HighColumn.this.getCellText(item);
					UiUtils.setContentDescriptionPair(view, text, "HIGH_COLUMN");
					return text;
				}

				@Override
				protected void updateRow(Row row, int position) {
					super.updateRow(row, position);
					ColumnDecorations.setPips(decimalsProvider(row), textView(), displayedText(row));
				}
			};
		}
}
