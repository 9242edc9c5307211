/*
 * Connects a message handler to a PreviewListener. Both handled messages and dispatched text are
 * parsed into an OrderPreviewRequest.Response for showResponse, plain text goes to showError, and
 * reset shows the preview notice.
 */
package af.preview;

import handlers.MessageHandler;
import messages.MessageProxy;
import text.TextTemplates;

public class PreviewAdapter extends MessageHandler {

    private final PreviewListener m_listener;

    public PreviewAdapter(final PreviewListener dialog) {
        super();
        m_listener = dialog;
    }

    @Override
    protected void handleMessage(final MessageProxy msg) {
        final OrderPreviewRequest.Response response = new OrderPreviewRequest.Response(msg);
        m_listener.showResponse(response);
    }

    @Override
    protected void dispatchText(final String msg, final MessageProxy proxy) {
        // The inherited text handling runs first, and then the same proxy is still parsed and
        // passed on as a response.
        super.dispatchText(msg, proxy);
        handleMessage(proxy);
    }

    @Override
    protected void showMessage(final String text) {
        m_listener.showError(text);
    }

    @Override
    public void reset() {
        m_listener.showMessage(TextTemplates.getText(TextTemplates.PREVIEW_NOTICE));
    }

}
