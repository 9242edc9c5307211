/*
 * Builds outgoing log messages of type "LM" carrying a text and, optionally, details, a category
 * and a severity code.
 */
package bulletins;

import messages.Message2;
import messages.fields.MessageFields;

public class LogMessage extends Message2 {

    /**
     * Each severity is sent as its one-letter code.
     */
    public static enum Severity {
        WARNING("W"),
        ERROR("E"),
        CRITICAL("C"),
        INFO("I");

        private final String code;

        public String getCode() {
            return code;
        }

        private Severity(String code) {
            this.code = code;
        }
    }


    public LogMessage() {
        super("LM");
    }

    /**
     * The text field is always added; severity, details and category are added only when non-null.
     * addIdentifier runs before any field is added.
     */
    public static LogMessage build(String text, String details, String category, Severity severity) {
        LogMessage message = new LogMessage();
        message.addIdentifier();
        if(severity != null) {
            String code = severity.getCode();
            message.addField(MessageFields.SEVERITY.createField(code));
        }
        message.addField(MessageFields.TEXT.createField(text));
        if(details != null) {
            message.addField(MessageFields.DETAILS.createField(details));
        }
        if(category != null) {
            message.addField(MessageFields.CATEGORY.createField(category));
        }
        return message;
    }

}
