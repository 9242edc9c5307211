package pdf;

import handlers.StatusListener;
import handlers.Typed;
import messages.Message2;

/**
 * General class for commands that are part of PDF.
 */
public class PdfCommand extends Message2 implements StatusListener, Typed {

    /**
     * Type key shared by all PDF commands. It is a public non-final static field, so any code can
     * reassign it.
     */
    public static String COMMAND_TYPE_KEY = "PDF_COMMAND_TYPE";

    /**
     * Every command gets an identifier field as soon as it is created.
     */
    public PdfCommand(final String code) {
        super(code);
        addIdentifier();
    }

    @Override
    public String getType() {
        return COMMAND_TYPE_KEY;
    }

}
