/*
 * Defines a centered unrealized P&L column with no key and an empty header string. Its holder
 * shows the P&L text only when the record has a price and the text is non-empty and does not start
 * with "e:". A prefix view and an extra P&L view follow that visibility. Selected rows hide the
 * text and prefix without reading any value. The column width is computed by
 * UiUtils.getPriceColorForUpdate from the primary record's description and the row's text.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import atws.shared.R;
import app.control.BaseItem;
import app.control.ContractRecord;
import app.core.AppLog;
import fields.FieldIds;
import app.table.OrderRow;
import app.table.Row;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.util.UiUtils;

public class UnrealizedPnlColumn extends BaseDataColumn {
    public UnrealizedPnlColumn() {
        super(Integer.MAX_VALUE, Gravity.CENTER_HORIZONTAL, ViewIds.unrlz_pnl, new String[]{""});
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{FieldIds.UNREALIZED_PNL};
    }

    @Override
    public CellViewHolder createHolder(final View view) {
        // Looked up once per holder from the row view and shown or hidden together with the P&L
        // text.
        final View pnlPrefix = view.findViewById(ViewIds.unrlz_pnl_prefix);
        return new ColumnTextHolder(view, ViewIds.unrlz_pnl,getWidthWeight()) {
            @Override
            protected String getValue(BaseItem item) {
                // Unchecked cast: rows bound here must carry ContractRecords.
                ContractRecord rec = (ContractRecord) item;
                String pnl = rec.getUnrealizedPnl();
                UiUtils.setContentDescriptionPair(view.findViewById(ViewIds.unrlz_pnl), pnl, "UNRLZ_PNL");
                item.getParent();
                // Example: with a price and pnl "12.50", the text is visible; an empty pnl, one
                // starting with "e:", or a record without a price hides both the text and the
                // prefix.
                int visibility = rec.hasPrice() && AppLog.isNotEmpty(pnl) && !pnl.startsWith("e:") ? View.VISIBLE : View.GONE;
                getTextView().setVisibility(visibility);
                pnlPrefix.setVisibility(visibility);
                // Called after the visibility is set, because the extra view shows only when the
                // P&L text view is visible.
                updateExtra(rec);
                return pnl;
            }

            /**
             * Shows the record's extra P&L (PNL_EXTRA, asked for by the position line of the same row) in the row's
             * extra view, which shows only with the P&L and a value.
             */
            private void updateExtra(ContractRecord rec) {
                View extraView = view.findViewById(R.id.unrlz_pnl_extra);
                // The extra view is optional; when the layout has no TextView under that id,
                // nothing is updated.
                if (extraView instanceof TextView) {
                    String extra = rec.getFieldValue(FieldIds.PNL_EXTRA);
                    ((TextView) extraView).setText(extra);
                    extraView.setVisibility(getTextView().getVisibility() == View.VISIBLE && AppLog.isNotEmpty(extra) ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void bind(Row row) {
                // Selected rows skip the base bind, so getValue and updateExtra do not run for
                // them.
                if (row.isSelected()) {
                    getTextView().setVisibility(View.GONE);
                    pnlPrefix.setVisibility(View.GONE);
                } else {
                    super.bind(row);
                }
            }

            @Override
            protected boolean isVisibleFor(OrderRow orderRow) {
                // Returns true for every order row, so none is excluded by the base check.
                return true;
            }

            @Override
            protected int getColumnWidth(Row row) {
                BaseItem primaryRecord = BaseDataColumn.getPrimaryRecord(row);
                // The primary record may be null, and then null is passed in place of its
                // description.
                return UiUtils.getPriceColorForUpdate(primaryRecord == null ? null : primaryRecord.getDescription(), getText(row), getContext());
            }

            @Override
            protected boolean isMultiLine() {
                return false;
            }
        };
    }
}
