/*
 * Builds the ask price column: cells show the record's ASK field, the header uses the ASK string
 * and rows sort as doubles. Its cells also set a content description and mark pips.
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
 * Column of the ask price of the record's contract: "q.ask" in the quotes.
 */
public class AskColumn extends BaseDataColumn {
		public AskColumn(int width) {
			super("q.ask", width, Gravity.RIGHT, R.id.COLUMN_6, AppResources.getString(R.string.ASK));
		}

		public static TableColumn<? extends Row> create() {
			// Wraps the column with an action handler and sorts rows by their numeric value.
			return withActionHandler(new AskColumn(simpleColumnWidthPercent), SortComparator.doubleComparator);
		}

		@Override
		public Integer[] getFieldIds() {
			return new Integer[]{FieldIds.ASK};
		}

		@Override
		protected String getCellText(BaseItem item) {
			return ((ContractRecord) item).getFieldValue(FieldIds.ASK);
		}

		@Override
		public CellViewHolder createHolder(View view) {
			int contentType = getContentType();
			return new RecordCell(view, contentType, getWidthWeight()) {
				@Override
				protected String getCellText(BaseItem item) {
					String text = AskColumn.this.getCellText(item);
					// Set each time the text is read, so the description follows the current
					// value.
					UiUtils.setContentDescriptionPair(view, text, "ASK_COLUMN");
					return text;
				}

				@Override
				protected void updateRow(Row row, int position) {
					super.updateRow(row, position);
					// After the base update, marks the trailing digits of the shown text as pips
					// by the row's decimals.
					ColumnDecorations.setPips(decimalsProvider(row), textView(), displayedText(row));
				}
			};
		}
}
