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
 * Column of the date of the next dividend of the record's contract: "q.dvdnd.date" in the quotes and the portfolio, the same cells under the partition header in the partitioned portfolio.
 */
public class DividendDateColumn extends BaseDataColumn {
		public DividendDateColumn(int width) {
			super("q.dvdnd.date", width, Gravity.RIGHT, R.id.COLUMN_6, AppResources.getString(R.string.DIVIDEND_DATE));
		}

		public static TableColumn<? extends Row> create() {
			return withActionHandler(new DividendDateColumn(simpleColumnWidthPercent), SortComparator.stringComparator);
		}

		/** The column in the partitioned portfolio: the same cells under the partition header. */
		public static TableColumn<? extends Row> createPartition() {
			return withHeaderActionHandler(new DividendDateColumn(simpleColumnWidthPercent), SortComparator.stringComparator);
		}

		@Override
		public Integer[] getFieldIds() {
			return new Integer[]{FieldIds.DIVIDEND_DATE};
		}

		@Override
		protected String getCellText(BaseItem item) {
			return ((ContractRecord) item).getDividendDate();
		}

		@Override
		public CellViewHolder createHolder(View view) {
			int contentType = getContentType();
			return new RecordCell(view, contentType, getWidthWeight()) {
				@Override
				protected String getCellText(BaseItem item) {
					String text = DividendDateColumn.this.getCellText(item);
					UiUtils.setContentDescriptionPair(view, text, "DIVIDEND_DATE_COLUMN");
					return text;
				}
			};
		}
}
