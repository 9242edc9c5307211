package pdf;

import messages.GroupedFieldMap;
import messages.MessageProxy;

/**
 * Reads the PDF replies, by their message type, and hands each to the registered
 * {@link PdfMessageHandler}; a reply that comes as text goes to its handleCommand.
 */
public class PdfCommandHandler {

    public static final String CONTRACT_TYPE = PdfRequest.COMMAND_CODE;
    public static final String DETAILS_TYPE = "PM";
    public static final String POSITIONS_TYPE = "PP";

    private PdfMessageHandler m_handler;

    public void register(final PdfMessageHandler handler) {
        m_handler = handler;
    }

    /** True for the message types of the PDF replies. */
    public static boolean isCommand(final String type) {
        return CONTRACT_TYPE.equals(type) || DETAILS_TYPE.equals(type) || POSITIONS_TYPE.equals(type)
                || QuoteData.TYPE.equals(type) || StrategyResults.TYPE.equals(type) || PdfTypeKeys.TYPE.equals(type);
    }

    public void handleMessage(final MessageProxy msg) {
        final PdfMessageHandler handler = m_handler;
        if (handler == null) {
            return;
        }
        final String type = msg.getField(35);
        final GroupedFieldMap fields = msg.getFieldMap();
        if (CONTRACT_TYPE.equals(type)) {
            handler.handleContractChange(new PdfContractChangeReply(fields));
        } else if (DETAILS_TYPE.equals(type)) {
            handler.handleOrderData(new PdfOrderData(fields));
        } else if (POSITIONS_TYPE.equals(type)) {
            handler.handleUpdate(new ChartData(fields));
        } else if (QuoteData.TYPE.equals(type)) {
            handler.handleEvent(new QuoteData(fields));
        } else if (StrategyResults.TYPE.equals(type)) {
            handler.handleStatus(new StrategyResults(fields));
        } else if (PdfTypeKeys.TYPE.equals(type)) {
            handler.handleError(new OrderMessageParser(fields));
        }
    }

    /** A reply as text: an error for the request of the given type, or a plain message when type is null. */
    public void handleText(final String text, final String type, final MessageProxy msg) {
        final PdfMessageHandler handler = m_handler;
        if (handler != null) {
            handler.handleCommand(type, text, null, false, msg);
        }
    }
}
