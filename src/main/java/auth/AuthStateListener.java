package auth;

import app.control.Control;

import handlers.MessageListener;

import messages.MessageProxy;

/**
 * Hears the session's messages and reports when the read-only state of the allowed features
 * changes: onStateChanged gets the new state after each change, not the first state seen.
 */
public abstract class AuthStateListener implements MessageListener {
    private Boolean m_readOnly;

    public abstract void onStateChanged(boolean ro, boolean showNoticeDialog);

    @Override
    public void onMessage(MessageProxy message) {
        boolean readOnly = Control.getInstance().allowedFeatures().isReadOnly();
        Boolean last = m_readOnly;
        m_readOnly = readOnly;
        if (last != null && last != readOnly) {
            onStateChanged(readOnly, true);
        }
    }
}
