/*
 * Builds a command message with code "PU" that carries one update-index field. It can only be made
 * through create.
 */
package pdf;

import messages.fields.MessageFields;

public class PdfUpdateRequest extends PdfCommand {

    private PdfUpdateRequest() {
        super("PU");
    }

    public static PdfUpdateRequest create(final String index) {
        final PdfUpdateRequest pdfChartRequest = new PdfUpdateRequest();
        pdfChartRequest.addField(MessageFields.UPDATE_INDEX.fromString(index));
        return pdfChartRequest;
    }
}
