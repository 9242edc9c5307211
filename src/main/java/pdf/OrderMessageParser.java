/*
 * Keeps the text and request index of an error reply, both read in the constructor. Only the text
 * has a getter; the index shows only in toString.
 */
package pdf;

import messages.GroupedFieldMap;
import messages.fields.MessageFields;

/**
 * A PDF error reply: the request that failed and why.
 */
public class OrderMessageParser {

    public static final String EVENT_TYPE = PdfTypeKeys.TYPE;

    private final String m_text;
    private final String m_requestIndex;

    OrderMessageParser(final GroupedFieldMap msg) {
        m_text = MessageFields.ERROR_TEXT.get(msg);
        m_requestIndex = MessageFields.REQUEST_INDEX.get(msg);
    }

    public String getText() {
        return m_text;
    }

    @Override
    public String toString() {
        return "PdfError[" + m_requestIndex + ": " + m_text + "]";
    }
}
