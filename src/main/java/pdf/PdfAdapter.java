/*
 * Forwards messages to a PdfCommandHandler. Whole messages go to its handleMessage, and dispatched
 * text goes to handleText along with the type string read from field 35. Plain text goes to
 * handleText with a null type and proxy.
 */
package pdf;

import handlers.Checkable;
import handlers.MessageHandler;
import messages.MessageProxy;

public class PdfAdapter extends MessageHandler implements Checkable {

    private final PdfCommandHandler m_handler;

    public PdfAdapter(final PdfCommandHandler pdfCommandHandler) {
        super();
        m_handler = pdfCommandHandler;
    }

    @Override
    protected void handleMessage(final MessageProxy msg) {
        m_handler.handleMessage(msg);
    }

    @Override
    protected void dispatchText(final String msg, final MessageProxy proxy) {
        final String type = proxy.getField(35);
        m_handler.handleText(msg, type, proxy);
    }

    @Override
    protected void showMessage(final String text) {
        m_handler.handleText(text, null, null);
    }

    public static boolean isCommand(final String msg) {
        // Lets callers test a string without having a handler instance.
        return PdfCommandHandler.isCommand(msg);
    }

}
