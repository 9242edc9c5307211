/*
 * Receives each kind of parsed PDF data through its own method, plus a command callback carrying a
 * symbol, error details, a fatal flag and the raw message.
 */
package pdf;

import messages.MessageProxy;

public interface PdfMessageHandler {

    void handleOrderData(PdfOrderData data);

    void handleContractChange(PdfContractChangeReply item);

    void handleEvent(QuoteData data);

    void handleUpdate(ChartData data);

    void handleStatus(StrategyResults data);

    void handleError(OrderMessageParser data);

    void handleCommand(String symbol, String errorType, Integer errorCode, boolean fatal, MessageProxy msg);

}
