package atws.shared.ui.table.columns;

import android.view.Gravity;
import android.view.View;

import app.control.ContractRecord;
import app.core.AppLog;
import app.fix.OrderNode;
import app.table.Row;
import app.ui.base.BaseItem;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.ColumnIdsProvider;
import atws.shared.ui.table.PipsProvider;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.WidthLimitedCell;
import atws.shared.util.UiUtils;

/**
 * Base of the portfolio columns: a column shows a value of the position (order node) of each row, or of its
 * contract when the position has none, and asks for the market data fields of getIds.
 */
public abstract class RowDataHelper extends TableColumn<Row> implements ColumnIdsProvider {

    public RowDataHelper(String id, int width, int contentType, String label) {
        super(id, width, Gravity.RIGHT, contentType, label);
    }

    /** The short name of the column, for its header. */
    public String getShortName() {
        return getLabelText();
    }

    public abstract String getDisplayText(OrderNode position);

    public abstract String getDisplayText(ContractRecord contractRecord);

    /** The ids of the market data fields that the column shows. */
    public Integer[] getIds() {
        return new Integer[0];
    }

    @Override
    public Integer[] getFieldIds() {
        return getIds();
    }

    /** The text of the position, that of its contract when the position gives none. */
    public String getCellText(OrderNode position) {
        if (position == null) {
            return "";
        }
        String text = getDisplayText(position);
        if (AppLog.isEmpty((CharSequence) text) && position.getContract() != null) {
            text = getDisplayText(position.getContract());
        }
        return text != null ? text : "";
    }

    /** The position of a portfolio row, null for another row. */
    public static OrderNode getOrderNode(Row row) {
        return row instanceof BaseItem ? ((BaseItem) row).getOrder() : null;
    }

    @Override
    public CellViewHolder createHolder(View view) {
        return createViewHolder(view);
    }

    protected ValueHolder createViewHolder(View view) {
        return new ValueHolder(view, getContentType(), getWidthWeight()) {
            @Override
            protected String getDisplayText(OrderNode position) {
                return RowDataHelper.this.getCellText(position);
            }
        };
    }

    /**
     * The cell of a portfolio column: the text of the row's position in the color of the row's quote state.
     */
    public static class ValueHolder extends WidthLimitedCell {

        public ValueHolder(View view, int contentType, int width) {
            super(view, contentType, width);
        }

        /** The text of the position; a column's holder (createViewHolder) gives the column's text. */
        protected String getDisplayText(OrderNode position) {
            return "";
        }

        /** The text that the cell shows for the row. */
        protected String getCellValue(Row row) {
            OrderNode position = getOrderNode(row);
            return position != null ? getDisplayText(position) : "";
        }

        /** The decimals of the price of the row's contract, past which digits are pips. */
        protected PipsProvider getPipSource(Row row) {
            OrderNode position = getOrderNode(row);
            final ContractRecord contract = position != null ? position.getContract() : null;
            if (contract == null) {
                return null;
            }
            return new PipsProvider() {
                @Override
                public int getPriceDecimals() {
                    return contract.getDataCount();
                }
            };
        }

        /** Whether the cell shows the tick (up/down) of the price. */
        protected boolean isTickEnabled() {
            return false;
        }

        /** The text color of the row in the quote state. */
        protected int getPnlColor(Row row, int rowType) {
            return UiUtils.getBackgroundColor(rowType, getTextColor(), false, getContext());
        }

        /** The color by which the row's value is shown when sorted. */
        protected int getPnlSortColor(Row row) {
            return getPnlColor(row, 0);
        }

        /** The quote state of the row's contract (see UiUtils.getQuoteStatusCode). */
        protected int rowType(Row row) {
            OrderNode position = getOrderNode(row);
            ContractRecord contract = position != null ? position.getContract() : null;
            return contract != null ? UiUtils.getQuoteStatusCode(contract, contract.getRightCode(), false) : 0;
        }

        @Override
        public void bind(int position, Row row) {
            bind(row, rowType(row));
        }

        @Override
        public void bind(Row row) {
            bind(row, rowType(row));
        }

        protected void bind(Row row, int rowType) {
            if (getTextView() != null) {
                getTextView().setText(getCellValue(row));
                getTextView().setTextColor(getPnlColor(row, rowType));
            }
        }
    }
}
