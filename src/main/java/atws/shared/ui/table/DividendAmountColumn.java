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
 * Column of the amount of the dividend of the record's contract: "q.dvdnd.amt" in the quotes and the portfolio, the same cells under the partition header in the partitioned portfolio.
 */
public class DividendAmountColumn extends BaseDataColumn {
		public DividendAmountColumn(int width) {
			super("q.dvdnd.amt", width, Gravity.RIGHT, R.id.COLUMN_6, AppResources.getString(R.string.DIVIDEND_AMOUNT));
		}

		public static TableColumn<? extends Row> create() {
			return withActionHandler(new DividendAmountColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
		}

		/** The column in the partitioned portfolio: the same cells under the partition header. */
		public static TableColumn<? extends Row> createPartition() {
			return withHeaderActionHandler(new DividendAmountColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
		}

		@Override
		public Integer[] getFieldIds() {
			return new Integer[]{FieldIds.DIVIDEND};
		}

		@Override
		protected String getCellText(BaseItem item) {
			return ((ContractRecord) item).getDividend();
		}

		@Override
		public CellViewHolder createHolder(View view) {
			int contentType = getContentType();
			return new RecordCell(view, contentType, getWidthWeight()) {
				@Override
				protected String getCellText(BaseItem item) {
					String text = DividendAmountColumn.this.getCellText(item);
					UiUtils.setContentDescriptionPair(view, text, "DIVIDEND_AMOUNT_COLUMN");
					return text;
				}
			};
		}
}
