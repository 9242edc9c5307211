/*
 * Builds a command message with code "PC" that carries one request-index field. Since the
 * constructor is private, create is the only way to make one.
 */
package pdf;

import messages.Message2;
import messages.fields.MessageFields;

public class PdfRequest extends PdfCommand {

    public static String COMMAND_CODE = "PC";

    private PdfRequest() {
        super(COMMAND_CODE);
    }

    public static Message2 create(final String index) {
        final PdfRequest pdfRequest = new PdfRequest();
        pdfRequest.addField(MessageFields.REQUEST_INDEX.fromString(index));
        return pdfRequest;
    }
}
