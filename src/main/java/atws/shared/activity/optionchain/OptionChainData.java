package atws.shared.activity.optionchain;

import java.util.HashMap;
import java.util.Map;

import app.table.Row;
import combo.LegContract;
import fields.FieldIds;

/**
 * One strike of an option chain page: the call and the put contract of the strike as legs that
 * can be picked, and the market data of each side by field id.
 */
public class OptionChainData extends Row {
    private final String m_strike;
    private LegContract m_callLeg;
    private LegContract m_putLeg;
    private final Map<Integer, String> m_callValues = new HashMap<Integer, String>();
    private final Map<Integer, String> m_putValues = new HashMap<Integer, String>();

    public OptionChainData(String strike, LegContract callLeg, LegContract putLeg) {
        m_strike = strike;
        m_callLeg = callLeg;
        m_putLeg = putLeg;
        setKey(strike);
    }

    public String getStrikeLabel() {
        return m_strike;
    }

    public LegContract getLeg(boolean isCall) {
        return isCall ? m_callLeg : m_putLeg;
    }

    /**
     * Takes the contract of one side, as the leg details reply names it.
     */
    public void setLeg(boolean isCall, LegContract leg) {
        if (isCall) {
            m_callLeg = leg;
        } else {
            m_putLeg = leg;
        }
    }

    /**
     * Takes a market data value of one side.
     */
    public void update(boolean isCall, Integer fieldId, String value) {
        values(isCall).put(fieldId, value);
    }

    private Map<Integer, String> values(boolean isCall) {
        return isCall ? m_callValues : m_putValues;
    }

    /**
     * The market data availability code of the side.
     */
    public String getValue(boolean isCall) {
        return values(isCall).get(FieldIds.MKT_DATA_AVAILABILITY);
    }

    public String getAskPrice(boolean isCall) {
        return values(isCall).get(FieldIds.ASK);
    }

    public String getAskSize(boolean isCall) {
        return values(isCall).get(FieldIds.ASK_SIZE);
    }

    public String getBidPrice(boolean isCall) {
        return values(isCall).get(FieldIds.BID);
    }

    public String getBidSize(boolean isCall) {
        return values(isCall).get(FieldIds.BID_SIZE);
    }

    public String getLastPrice(boolean isCall) {
        return values(isCall).get(FieldIds.LAST);
    }

    public String getLastChange(boolean isCall) {
        return values(isCall).get(FieldIds.CHANGE);
    }

    /**
     * The sign of the last change: "-" for a fall, "+" for a rise, null with no change.
     */
    public String getLastSign(boolean isCall) {
        String change = getLastChange(isCall);
        if (change == null || change.trim().length() == 0) {
            return null;
        }
        return change.trim().startsWith("-") ? "-" : "+";
    }

    public String getDeltaValue(boolean isCall) {
        return values(isCall).get(FieldIds.DELTA);
    }

    public String getGammaValue(boolean isCall) {
        return values(isCall).get(FieldIds.GAMMA);
    }

    public String getThetaValue(boolean isCall) {
        return values(isCall).get(FieldIds.THETA);
    }

    public String getVegaValue(boolean isCall) {
        return values(isCall).get(FieldIds.VEGA);
    }

    public String getTimeValuePct(boolean isCall) {
        return values(isCall).get(FieldIds.TIME_VALUE_PCT);
    }

    @Override
    public String toString() {
        return "OptionChainData[" + m_strike + "]";
    }
}
