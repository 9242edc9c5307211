package alerts2;

import java.util.ArrayList;
import java.util.List;

import app.control.Control;
import handlers.MessageHandler;
import messages.Message2;
import messages.MessageProxy;
import messages.fields.MessageFields;

/**
 * Base of the alert requests: sends one request and hands its reply to an {@link AlertActionListener}.
 * A reply that carries success=false, or that comes as a text to show, is a failure; its text is kept
 * for {@link #getErrorMessage()}.
 */
public class Base64Codec extends MessageHandler {

    /** The reply fields that the request expects, with their names. */
    protected final List<FieldSpec> fields = new ArrayList<FieldSpec>();
    /** The last reply. */
    protected MessageProxy message;

    private final String name;
    private AlertActionListener listener;
    private String errorMessage;

    public Base64Codec(String name) {
        this.name = name;
    }

    protected void sendRequest(Message2 request, AlertActionListener listener) {
        this.listener = listener;
        message = null;
        errorMessage = null;
        Control.getInstance().sendRequest(request, this);
    }

    protected void handleMessage(MessageProxy msg) {
        message = msg;
        if (Boolean.FALSE.equals(MessageFields.SUCCESS.get(msg))) {
            errorMessage = MessageFields.TEXT.get(msg);
            if (listener != null) {
                listener.onFailure();
            }
        } else {
            onReply(msg);
            if (listener != null) {
                listener.onSuccess();
            }
        }
    }

    /** Reads a successful reply before the listener hears of it. */
    protected void onReply(MessageProxy msg) {
    }

    protected void showMessage(String txt) {
        errorMessage = txt;
        if (listener != null) {
            listener.onFailure();
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorText() {
        return errorMessage;
    }

    public String toString() {
        return name;
    }

    /**
     * A reply field and its name.
     */
    public static class FieldSpec {
        private final String name;
        private final MessageFields.FieldValueParser parser;

        public FieldSpec(String name, MessageFields.FieldValueParser parser) {
            this.name = name;
            this.parser = parser;
        }

        public String toString() {
            return name;
        }
    }
}
