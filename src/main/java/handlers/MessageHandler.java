/*
 * Lets subclasses supply only showMessage and handleMessage. dispatchText sits between decoding
 * the text and showing it, and reset does nothing by default.
 */
package handlers;

import messages.MessageProxy;
import messages.fields.MessageFields;

/**
 * Routes incoming messages either to text display or to {@link #handleMessage}.
 */
public abstract class MessageHandler implements MessageListener {

    @Override
    public void onMessage(MessageProxy message) {
        // Text is shown when the flag is set and not excluded, or whenever a route entry exists. A
        // routed message takes the text path even when it is not flagged.
        boolean toShow = MessageFields.flagMatcher.isFlagged(message.getFieldMap())
                          && ! MessageFields.flagMatcher.isExcluded(message.getFieldMap());
        boolean routed = MessageFields.routeLookup.lookup(message.getFieldMap()) != null;
        if ( toShow || routed) {
            String txt = MessageFields.textField.decode(message.getFieldMap());
            dispatchText(txt, message);
        } else {
            handleMessage(message);
        }
    }

    /**
     * By default the message is ignored and only the text is shown; an override can use both.
     */
    protected void dispatchText(String txt, MessageProxy message) {
        showMessage(txt);
    }

    protected abstract void showMessage(String txt);

    protected abstract void handleMessage(MessageProxy message);

    public void reset() {
    }
}
