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
 * Column of the in-the-money value (of an option) of the record's contract: "q.in.the.money" in the quotes and the portfolio, the same cells under the partition header in the partitioned portfolio.
 */
public class InTheMoneyColumn extends BaseDataColumn {
		public InTheMoneyColumn(int width) {
			super("q.in.the.money", width, Gravity.RIGHT, R.id.COLUMN_6, AppResources.getString(R.string.IN_THE_MONEY));
		}

		public static TableColumn<? extends Row> create() {
			return withActionHandler(new InTheMoneyColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
		}

		/** The column in the partitioned portfolio: the same cells under the partition header. */
		public static TableColumn<? extends Row> createPartition() {
			return withHeaderActionHandler(new InTheMoneyColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
		}

		@Override
		public Integer[] getFieldIds() {
			return new Integer[]{FieldIds.IN_THE_MONEY};
		}

		@Override
		protected String getCellText(BaseItem item) {
			return ((ContractRecord) item).getFieldValue(FieldIds.IN_THE_MONEY);
		}

		@Override
		public CellViewHolder createHolder(View view) {
			int contentType = getContentType();
			return new RecordCell(view, contentType, getWidthWeight()) {
				@Override
				protected String getCellText(BaseItem item) {
					String text = InTheMoneyColumn.this.getCellText(item);
					UiUtils.setContentDescriptionPair(view, text, "IN_THE_MONEY_COLUMN");
					return text;
				}
			};
		}
}
