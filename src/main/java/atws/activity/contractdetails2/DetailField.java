package atws.activity.contractdetails2;

import app.control.ContractRecord;
import app.core.AppLog;

import atws.app.R;

import fields.FieldIds;
import fields.FieldSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A market data field of the contract details screen: its label and the record field it shows.
 * The lists give the fields per kind of contract: the right list's first field goes to the
 * section title, the rest of the left list to the columns.
 */
public class DetailField {

    public static final DetailField LAST = new DetailField(R.string.LAST, FieldIds.LAST_PRICE, true);
    public static final DetailField CHANGE_PERCENT = new DetailField(R.string.CHANGE_PERCENT, FieldIds.CHANGE_PERCENT, false);
    public static final DetailField BID = new DetailField(R.string.BID, FieldIds.BID_PRICE, true);
    public static final DetailField ASK = new DetailField(R.string.ASK, FieldIds.ASK_PRICE, true);
    public static final DetailField BID_SIZE = new DetailField(R.string.BID_SIZE, FieldIds.BID_SIZE, false);
    public static final DetailField ASK_SIZE = new DetailField(R.string.ASK_SIZE, FieldIds.ASK_SIZE, false);
    public static final DetailField LAST_SIZE = new DetailField(R.string.LAST_SIZE, FieldIds.LAST_SIZE, false);
    public static final DetailField VOLUME = new DetailField(R.string.VOLUME, FieldIds.VOLUME, false);
    public static final DetailField HIGH = new DetailField(R.string.HIGH, FieldIds.HIGH_PRICE, true);
    public static final DetailField LOW = new DetailField(R.string.LOW, FieldIds.LOW_PRICE, true);
    public static final DetailField OPEN = new DetailField(R.string.OPEN, FieldIds.OPEN_PRICE, true);
    public static final DetailField CLOSE = new DetailField(R.string.CLOSE, FieldIds.CLOSE_PRICE, true);
    public static final DetailField EXCHANGE = new DetailField(R.string.EXCHANGE, FieldIds.EXCHANGE, false);
    public static final DetailField DELTA = new DetailField(R.string.DELTA, FieldIds.DELTA, false);
    public static final DetailField GAMMA = new DetailField(R.string.GAMMA, FieldIds.GAMMA, false);
    public static final DetailField THETA = new DetailField(R.string.THETA, FieldIds.THETA, false);
    public static final DetailField VEGA = new DetailField(R.string.VEGA, FieldIds.VEGA, false);
    /**
     * An empty cell that evens out two columns; it has no label and no field.
     */
    public static final DetailField GAP_FILLER = new DetailField(0, null, false);

    public static final List<DetailField> STOCK_LEFT = list(LAST, CHANGE_PERCENT, BID, ASK, BID_SIZE, ASK_SIZE, LAST_SIZE, VOLUME, OPEN, HIGH, LOW, CLOSE, GAP_FILLER);
    public static final List<DetailField> STOCK_RIGHT = list(LAST);
    public static final List<DetailField> FUTURE_LEFT = list(LAST, CHANGE_PERCENT, BID, ASK, BID_SIZE, ASK_SIZE, VOLUME, OPEN, HIGH, LOW, CLOSE, GAP_FILLER);
    public static final List<DetailField> FUTURE_RIGHT = list(LAST);
    public static final List<DetailField> OPTION_LEFT = list(LAST, CHANGE_PERCENT, BID, ASK, BID_SIZE, ASK_SIZE, VOLUME, DELTA, GAMMA, THETA, VEGA, CLOSE, GAP_FILLER);
    public static final List<DetailField> OPTION_RIGHT = list(LAST);
    public static final List<DetailField> INDEX_LEFT = list(LAST, CHANGE_PERCENT, OPEN, HIGH, LOW, CLOSE);
    public static final List<DetailField> INDEX_RIGHT = list(LAST);
    public static final List<DetailField> WARRANT_LEFT = list(LAST, CHANGE_PERCENT, BID, ASK, BID_SIZE, ASK_SIZE, VOLUME, EXCHANGE, GAP_FILLER);
    public static final List<DetailField> WARRANT_RIGHT = list(LAST);
    public static final List<DetailField> FOREX_LEFT = list(BID, ASK, BID_SIZE, ASK_SIZE, HIGH, LOW, CLOSE, GAP_FILLER);
    public static final List<DetailField> FOREX_RIGHT = list(BID);

    private final int m_labelId;
    private final Integer m_fieldId;
    private final boolean m_placeholder;

    private DetailField(int labelId, Integer fieldId, boolean placeholder) {
        m_labelId = labelId;
        m_fieldId = fieldId;
        m_placeholder = placeholder;
    }

    /**
     * Lists are copied by their users, who may remove fields from them.
     */
    private static List<DetailField> list(DetailField... fields) {
        return Collections.unmodifiableList(Arrays.asList(fields));
    }

    public int getLabelId() {
        return m_labelId;
    }

    /**
     * @return true for a price, which is shown with the record's pips
     */
    public boolean isPlaceholder() {
        return m_placeholder;
    }

    /**
     * @return false for the gap filler, which shows nothing
     */
    public boolean isDefined() {
        return m_fieldId != null;
    }

    public String getValueText(ContractRecord record) {
        if (record == null || m_fieldId == null) {
            return "";
        }
        return AppLog.nullToEmpty(record.getOverrideValue(m_fieldId));
    }

    public static FieldSet toFieldSet(List<DetailField> fields) {
        FieldSet set = new FieldSet();
        for (DetailField field : fields) {
            set.add(field.m_fieldId);
        }
        return set;
    }
}
