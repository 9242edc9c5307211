package message;

import app.core.AppLog;

import messages.MessageProxy;
import messages.fields.MessageFields;

/**
 * A futures roll that the server announces for the watchlists: the sub type says what to do ("R"
 * roll: add the new contract after the old one and remove the old one, "A" add the new one and
 * update the quantity of the old one, "D" remove the old one).
 */
public class RolloverMessage {

    private final String m_subType;
    private final String m_oldConIdEx;
    private final String m_newConIdEx;
    private final Integer m_quantity;
    private final Integer m_newQuantity;
    private final int m_rank;
    private final String m_currency;

    /**
     * Reads the roll from the message: the old contract in CONID_EX, the new one in CONIDEX, the
     * old contract's quantity in QUANTITY, the new contract's in POSITION and its rank in the page
     * in ROW_INDEX.
     */
    public RolloverMessage(MessageProxy message) {
        this(MessageFields.SUB_TYPE.get(message), MessageFields.CONID_EX.get(message), MessageFields.CONIDEX.get(message),
                MessageFields.QUANTITY.get(message), parseInteger(MessageFields.POSITION.get(message)),
                parseRank(MessageFields.ROW_INDEX.get(message)), MessageFields.CURRENCY.get(message));
    }

    public RolloverMessage(String subType, String oldConIdEx, String newConIdEx, Integer quantity, Integer newQuantity, int rank, String currency) {
        m_subType = subType;
        m_oldConIdEx = oldConIdEx;
        m_newConIdEx = newConIdEx;
        m_quantity = quantity;
        m_newQuantity = newQuantity;
        m_rank = rank;
        m_currency = currency;
    }

    private static Integer parseInteger(String value) {
        return AppLog.isEmpty(value) ? null : Integer.valueOf(value.trim());
    }

    private static int parseRank(String value) {
        Integer rank = parseInteger(value);
        return rank == null ? -1 : rank;
    }

    public String getSubType() {
        return m_subType;
    }

    public String getOldConIdEx() {
        return m_oldConIdEx;
    }

    public String getNewConIdEx() {
        return m_newConIdEx;
    }

    /**
     * @return the quantity of the old contract after the roll, or null
     */
    public Integer getQuantity() {
        return m_quantity;
    }

    /**
     * @return the quantity of the new contract, or null
     */
    public Integer getNewQuantity() {
        return m_newQuantity;
    }

    public int getRank() {
        return m_rank;
    }

    public String getCurrency() {
        return m_currency;
    }

    @Override
    public String toString() {
        return "RolloverMessage[" + m_subType + " " + m_oldConIdEx + " -> " + m_newConIdEx + " qty=" + m_quantity + "/" + m_newQuantity + "]";
    }
}
