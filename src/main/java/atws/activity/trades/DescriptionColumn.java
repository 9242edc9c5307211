/*
 * Builds the table's description column, whose cell shows either a trade's contract description
 * or, for a no-data row, a message as wide as the screen. Binding switches between the two views
 * by row kind. When the description is empty and the company-name setting is on, the company name
 * is shown instead.
 */
package atws.activity.trades;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.table.Row;
import atws.app.R;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.table.CellFactory;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.UiUtils;
import app.core.AppLog;
import app.orders.Order;

public class DescriptionColumn extends TableColumn implements CellFactory {
	
	public DescriptionColumn(String[] titles) {
		super(100, Gravity.CENTER_VERTICAL, R.id.column_0, titles);
	}

	@Override
	public Integer[] getFieldIds() {
		// Field 14 is requested only while company names are shown; otherwise the array holds
		// Integer.MAX_VALUE.
		return new Integer[] { ApplicationSettings.instance.isShowCompanyName() ? 14 : Integer.MAX_VALUE };
	}

	@Override
	public CellViewHolder createHolder(View itemView) {
		return new DescriptionCell(itemView);
   }

	private static class DescriptionCell extends CellViewHolder {

		private final View cell;
		private final TextView desc;
		private final TextView noData;
        private final View layout;

        public DescriptionCell(View itemView) {
            super(itemView);
            cell = itemView.findViewById(R.id.cell_container);
            desc = (TextView) itemView.findViewById(R.id.DESCRIPTION);
            noData = (TextView) itemView.findViewById(R.id.no_data);
            layout = itemView;
        }

        @Override
        public void bind(Row r) {
            if (r instanceof TradesTableRow) {
                TradesTableRow tr = (TradesTableRow) r;
                boolean dataRow = tr.isDataRow();
                boolean noDataRow = !dataRow;
                if (noDataRow) {
                    // Any row that is not a data row is cast to TradesTableRow.NoDataRow, and its
                    // message replaces the description.
                    TradesTableRow.NoDataRow nd = (TradesTableRow.NoDataRow) r; 
                    String noDataMsg = nd.getMessage();
                    noData.setText(noDataMsg);
                    int width = UiUtils.getScreenWidth(cell.getContext());
                    // Setting the width to the full screen lets the message span the row instead
                    // of only this column's width.
                    noData.getLayoutParams().width = width;
                    desc.setVisibility(View.GONE);
                    // Index 0 centers the message; the day headers built in TradesListAdapter use
                    // index 1 and so start-align.
                    int gravity = nd.getIndex() == 0 ? Gravity.CENTER : Gravity.START;
                    noData.setGravity(gravity);
                } else {
                    Order order = tr.getOrder();
                    String description = order != null ? order.getContractDescription2() : null;
                    if (AppLog.isEmpty(description) && ApplicationSettings.instance.isShowCompanyName()) {
                        description = order.getCompanyName();
                    }
                    // The description view is hidden when the text is empty, so a blank line takes
                    // no space.
                    desc.setVisibility(AppLog.isNotEmpty(description) ? View.VISIBLE : View.GONE);
                    desc.setText(description);
                }
                // Both views' visibility and the enabled state are set on every bind, because a
                // holder may be reused for either kind of row.
                noData.setVisibility(noDataRow ? View.VISIBLE : View.GONE);
                cell.setVisibility(noDataRow ? View.GONE : View.VISIBLE);
                layout.setEnabled(noDataRow ? false : true);
            }
        }
	}
}
