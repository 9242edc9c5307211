/*
 * Defines numbered response codes. Each one enters a shared id-keyed table when it is constructed,
 * so fromId can turn a server code back into an instance. Only the first instance built for an id
 * stays in the table; copies made by withUrl reuse the id but do not replace it. getText treats
 * the linked code specially: it fills its template with HTML break and anchor pieces when an href
 * is set, and with a plain newline otherwise.
 */
package app.control;

import com.connection.util.ServerResponse;
import text.TextTemplates;
import app.core.AppLog;

import java.util.Hashtable;

public class ResponseCode extends LoginError {
    /**
     * This must be declared before the constants below, because static initialisers run in textual
     * order and each constructor writes into this table. Hashtable synchronises each call.
     */
    private static final Hashtable<Integer, ResponseCode> registry = new Hashtable<>();
    public static final ResponseCode DEFAULT = new ResponseCode(100, TextTemplates.getTemplate(TextTemplates.DEFAULT_TEXT), true);
    public static final ResponseCode EMPTY = new ResponseCode(101, "", false);
    public static final ResponseCode OK = new ResponseCode(1, TextTemplates.getTemplate(TextTemplates.OK_TEXT), true);
    private static final ResponseCode INFO = new ResponseCode(14, TextTemplates.getTemplate(TextTemplates.INFO_TEXT), true);
    private static final ResponseCode LINKED = new ResponseCode(15, TextTemplates.getTemplate(TextTemplates.LINKED_TEXT), true);
    private static final ResponseCode WARNING = new ResponseCode(16, TextTemplates.getTemplate(TextTemplates.WARNING_TEXT), true);
    private static final ResponseCode ERROR = new ResponseCode(17, TextTemplates.getTemplate(TextTemplates.ERROR_TEXT), true);
    /**
     * FAILURE and TIMEOUT share the error text with ERROR but keep distinct ids 18 and 19.
     */
    private static final ResponseCode FAILURE = new ResponseCode(18, TextTemplates.getTemplate(TextTemplates.ERROR_TEXT), true);
    private static final ResponseCode TIMEOUT = new ResponseCode(19, TextTemplates.getTemplate(TextTemplates.ERROR_TEXT), true);
    private static final ResponseCode REDIRECT = new ResponseCode(20, TextTemplates.getTemplate(TextTemplates.REDIRECT_TEXT), true);
    private static final ResponseCode CANCELLED = new ResponseCode(22, TextTemplates.getTemplate(TextTemplates.CANCELLED_TEXT), true);
    public static final ResponseCode RECONNECT = new ResponseCode(23, "Reconnecting", false);
    public static final ResponseCode USE_SSL_PROMPT = new ResponseCode(24, "Use a secure connection?", true);

    public static ResponseCode fromId(Integer id) {
        // A null id or an id no constructor registered both give null.
        return id != null && registry.containsKey(id) ? registry.get(id) : null;
    }

    protected ResponseCode(int id, String text, boolean visible) {
        this(id, text, visible, (String)null);
    }

    protected ResponseCode(int id, String text, boolean visible, String href) {
        super(id, text, visible, href);
        // The first registration wins, so later instances with the same id, such as withUrl
        // copies, never shadow the constants.
        if (!registry.containsKey(id)) {
            registry.put(id, this);
        }

    }

    @Override
    public String getText() {
        // The check compares ids, not identity, so a withUrl copy of LINKED also builds its text
        // here using its own href.
        if (this.getId() == LINKED.getId()) {
            String br = "\n";
            String startA = "";
            String endA = "";
            String href = this.getHref();
            if (AppLog.isNotEmpty(href)) {
                br = "<br/>";
                startA = "<a href=\"" + href + "\">";
                endA = "</a>";
            }

            // The template receives three arguments in order: the line break, the anchor opening
            // and the anchor closing, which are empty when there is no href.
            return TextTemplates.formatTemplate(TextTemplates.LINKED_TEXT, new Object[]{br, startA, endA});
        } else {
            return super.getText();
        }
    }

    public static boolean isSpecial(ServerResponse response) {
        if (response == null) {
            return false;
        } else {
            int code = response.getCode();
            // Only codes 14 (INFO) and 20 (REDIRECT) count as special.
            return code == INFO.getId() || code == REDIRECT.getId();
        }
    }

    public static ResponseCode withUrl(ResponseCode that, String href) {
        // The copy takes the text as resolved at this moment; it is not registered, so fromId
        // still returns the original.
        return new ResponseCode(that.getId(), that.getText(), that.isVisible(), href);
    }
}
