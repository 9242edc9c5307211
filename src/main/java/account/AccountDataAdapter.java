/*
 * Hands each handled message to the listener's onDetails as a parsed AccountAllocation, and sends
 * the handler's message text to onError.
 */
package account;

import handlers.MessageHandler;
import messages.MessageProxy;

public class AccountDataAdapter extends MessageHandler {
    private final AllocationListener m_listener;

    public AccountDataAdapter(AllocationListener listener) {
        m_listener = listener;
    }

    @Override
    protected void handleMessage(MessageProxy message) {
        m_listener.onDetails(new AccountAllocation(message));
    }

    @Override
    protected void showMessage(String msg) {
        m_listener.onError(msg);
    }
}
