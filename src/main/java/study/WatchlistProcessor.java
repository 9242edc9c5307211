package study;

import handlers.MessageHandler;
import messages.GroupedFieldMap;
import messages.MessageProxy;
import messages.fields.MessageFields;

/**
 * Reads the chart replies (message type "w") into study data for a {@link MessageListener}. A
 * reply with a type answers a request; one without is a tick. A reply that comes as text is the
 * failure of the request named by its type and timestamp.
 */
public class WatchlistProcessor extends MessageHandler {

    private final MessageListener m_listener;

    public WatchlistProcessor(MessageListener listener) {
        m_listener = listener;
    }

    @Override
    protected void handleMessage(MessageProxy message) {
        GroupedFieldMap fields = message.getFieldMap();
        String type = MessageFields.TYPE.get(fields);
        m_listener.onMessage(type != null ? StudyData.fromMessage(message) : StudyData.fromSummary(message));
    }

    @Override
    protected void dispatchText(String txt, MessageProxy message) {
        GroupedFieldMap fields = message.getFieldMap();
        String requestId = MessageFields.TYPE.get(fields);
        String serverId = MessageFields.TIMESTAMP.get(fields);
        m_listener.onFailure(txt, requestId, serverId, null);
    }

    @Override
    protected void showMessage(String txt) {
        m_listener.onFailure(txt, null, null, null);
    }
}
