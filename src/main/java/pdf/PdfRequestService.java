/*
 * Builds each request as a message and hands it to Control. Every send passes the one adapter
 * built together with this service.
 */
package pdf;

import java.util.List;

import app.control.Control;
import app.core.AppLog;
import messages.Message2;
import messages.fields.MessageFields;

/**
 * Sends the PDF requests; their replies come back through a {@link PdfAdapter} to this handler.
 */
public class PdfRequestService extends PdfCommandHandler {

    private final PdfAdapter m_adapter = new PdfAdapter(this);

    private void send(final Message2 request) {
        Control.getInstance().send(request, m_adapter);
    }

    /** Resets the reply adapter. */
    public void clear() {
        m_adapter.reset();
    }

    /** Asks the server to drop the PDF state of this session. */
    public void reset() {
        // Sends the same update request as requestContractData(PdfModification.RESET).
        send(PdfUpdateRequest.create(PdfModification.RESET.getKey()));
    }

    public void requestContract(final String symbol) {
        send(PdfRequest.create(symbol));
    }

    public void requestContractData(final PdfModification modification) {
        send(PdfUpdateRequest.create(modification.getKey()));
    }

    public void requestDetails(final String legId, final boolean isBuy) {
        final PdfCommand request = new PdfCommand(DETAILS_TYPE);
        request.addField(MessageFields.LEG_ID.withString(legId));
        // The buy flag becomes the one-letter side, "B" for a buy and "S" for a sell.
        request.addField(MessageFields.SIDE.withString(isBuy ? "B" : "S"));
        send(request);
    }

    public void requestStrategies(final List<String> conidExchanges, final Payload payload, final String expiry) {
        final PdfCommand request = new PdfCommand(StrategyResults.TYPE);
        // The ids go out as one value, joined with a comma separator by AppLog.join.
        request.addField(MessageFields.CONIDEX.withString(AppLog.join(conidExchanges, ",")));
        // A null expiry or payload leaves its field out of the request entirely.
        if (expiry != null) {
            request.addField(MessageFields.EXPIRY.withString(expiry));
        }
        if (payload != null) {
            request.addField(MessageFields.REQUEST_MODE.withString(payload.getMode()));
        }
        send(request);
    }

    public void requestForecast(final boolean withMargin, final int id, final PdfForecastType type,
                                final boolean includeCurrentPositions, final Payload payload) {
        final PdfCommand request = new PdfCommand(POSITIONS_TYPE);
        // The id is sent as its decimal text, so 42 becomes "42".
        request.addField(MessageFields.REQUEST_INDEX.fromString(String.valueOf(id)));
        request.addField(MessageFields.MARGIN.withValue(withMargin));
        // type must not be null, since getCode is called on it directly.
        request.addField(MessageFields.TYPE.withString(type.getCode()));
        request.addField(MessageFields.POSITION_FLAG.withValue(includeCurrentPositions));
        // When payload is null, no mode field is sent and the other fields are sent as usual.
        if (payload != null) {
            request.addField(MessageFields.REQUEST_MODE.withString(payload.getMode()));
        }
        send(request);
    }
}
