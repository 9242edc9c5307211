package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.control.BaseItem;
import app.control.ContractRecord;
import app.table.Row;
import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.sorting.SortComparator;
import atws.shared.util.UiUtils;
import fields.FieldIds;

/**
 * Kinds of the option greek columns, and the greek column of the quotes.
 */
public final class TextUtils2 {
    /** The option greeks that a column can show. */
    public enum GreekType {
        DELTA, THETA, GAMMA, VEGA
    }

    private TextUtils2() {
    }

    /** The quote column of the greek: "q.delta", "q.theta", "q.gamma" or "q.vega". */
    public static TableColumn<? extends Row> createQuoteGreek(GreekType greekType) {
        return TableColumn.withActionHandler(new QuoteGreekColumn(greekType), SortComparator.doubleComparator);
    }

    /** The market data field of the greek. */
    public static Integer greekFieldId(GreekType greekType) {
        switch (greekType) {
            case DELTA:
                return FieldIds.DELTA;
            case THETA:
                return FieldIds.THETA;
            case GAMMA:
                return FieldIds.GAMMA;
            default:
                return FieldIds.VEGA;
        }
    }

    /** The value of the greek in the record. */
    public static String greekValue(ContractRecord record, GreekType greekType) {
        switch (greekType) {
            case DELTA:
                return record.getDelta();
            case GAMMA:
                return record.getGamma();
            case VEGA:
                return record.getVega();
            default:
                return record.getFieldValue(greekFieldId(greekType));
        }
    }

    /** The name of the greek, for the column header. */
    public static String greekLabel(GreekType greekType) {
        switch (greekType) {
            case DELTA:
                return AppResources.getString(R.string.DELTA);
            case THETA:
                return AppResources.getString(R.string.THETA);
            case GAMMA:
                return AppResources.getString(R.string.GAMMA);
            default:
                return AppResources.getString(R.string.VEGA);
        }
    }

    /** Column of a greek of the record's contract (an option) in the quotes. */
    static class QuoteGreekColumn extends BaseDataColumn {
        private final GreekType m_greekType;

        QuoteGreekColumn(GreekType greekType) {
            super("q." + greekType.name().toLowerCase(), simpleColumnWidthPercent, Gravity.RIGHT, R.id.COLUMN_6, greekLabel(greekType));
            m_greekType = greekType;
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{greekFieldId(m_greekType)};
        }

        @Override
        protected String getCellText(BaseItem item) {
            return greekValue((ContractRecord) item, m_greekType);
        }

        @Override
        public CellViewHolder createHolder(View view) {
            return new RecordCell(view, getContentType(), getWidthWeight()) {
                @Override
                protected String getCellText(BaseItem item) {
                    String text = QuoteGreekColumn.this.getCellText(item);
                    UiUtils.setContentDescriptionPair(view, text, m_greekType.name() + "_COLUMN");
                    return text;
                }
            };
        }
    }
}
