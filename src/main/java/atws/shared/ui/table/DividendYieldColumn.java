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
 * Column of the dividend yield of the record's contract: "q.dvdnd.yld" in the quotes and the portfolio, the same cells under the partition header in the partitioned portfolio.
 */
public class DividendYieldColumn extends BaseDataColumn {
		public DividendYieldColumn(int width) {
			super("q.dvdnd.yld", width, Gravity.RIGHT, R.id.COLUMN_6, AppResources.getString(R.string.DIVIDEND_YIELD));
		}

		public static TableColumn<? extends Row> create() {
			return withActionHandler(new DividendYieldColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
		}

		/** The column in the partitioned portfolio: the same cells under the partition header. */
		public static TableColumn<? extends Row> createPartition() {
			return withHeaderActionHandler(new DividendYieldColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
		}

		@Override
		public Integer[] getFieldIds() {
			return new Integer[]{FieldIds.DIVIDEND_YIELD};
		}

		@Override
		protected String getCellText(BaseItem item) {
			return ((ContractRecord) item).getFieldValue(FieldIds.DIVIDEND_YIELD);
		}

		@Override
		public CellViewHolder createHolder(View view) {
			int contentType = getContentType();
			return new RecordCell(view, contentType, getWidthWeight()) {
				@Override
				protected String getCellText(BaseItem item) {
					String text = DividendYieldColumn.this.getCellText(item);
					UiUtils.setContentDescriptionPair(view, text, "DIVIDEND_YIELD_COLUMN");
					return text;
				}
			};
		}
}
