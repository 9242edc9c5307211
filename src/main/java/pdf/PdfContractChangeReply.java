/*
 * Reads a contract change reply from a field map. On top of the contract description it keeps the
 * user symbol, a stock flag and the expiries parsed from a comma-separated field. Each entry is
 * parsed by PdfExpiry, and a missing or empty field yields an empty array rather than null.
 */
package pdf;

import java.util.Arrays;
import app.prompt.ContractDescription;
import messages.GroupedFieldMap;
import messages.fields.MessageFields;
import app.core.AppLog;

public class PdfContractChangeReply extends ContractDescription {

    private final PdfExpiry[] expiries;
    private final String userSymbol;
    private final boolean stock;

    public PdfExpiry[] getExpiries() {
        return expiries;
    }

    public boolean isStock() {
        return stock;
    }

    public String getUserSymbol() {
        return userSymbol;
    }

    /**
     * Package-private, so replies can be built only from within the pdf package.
     */
    PdfContractChangeReply(final GroupedFieldMap msg) {
        super(msg);
        userSymbol = MessageFields.USER_SYMBOL.get(msg);
        final String stockText = MessageFields.STOCK_TEXT.get(msg);
        /**
         * assumed to be a stock unless the text says stock=false
         */
        stock = (stockText == null) || !stockText.contains("stock=false");

        final String expiry = MessageFields.EXPIRY_LIST.get(msg);
        if (AppLog.isEmpty(expiry)) {
            AppLog.logAlert("PDF expiry string empty !");
            expiries = new PdfExpiry[0];
        } else {
            // Example: "A#d,B" gives two expiries, with the first marked default. An empty part
            // between commas still becomes a PdfExpiry with an empty expiry, while trailing empty
            // parts are dropped by String.split.
            final String[] exps = expiry.split(",");
            expiries = new PdfExpiry[exps.length];
            for (int i = 0; i < exps.length; i++) {
                expiries[i] = new PdfExpiry(exps[i]);
            }
        }

    }

    @Override
    public String toString() {
        return "PdfContractChangeReplyMessage [m_expryList=" + (expiries != null ? Arrays.asList(expiries) : null) + ", m_symbol=" + getSymbol() + ", m_userSymbol="
                + userSymbol + "]";
    }

}
