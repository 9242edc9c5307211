package pdf;

/**
 * Message type of the PDF error replies.
 */
public class PdfTypeKeys {

    public static final String TYPE = "PE";
}
