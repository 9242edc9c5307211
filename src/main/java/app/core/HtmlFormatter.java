/*
 * Converts a small fixed set of HTML tags to plain text by editing one StringBuffer in place with
 * StringUtils calls, applied in the order listed.
 */
package app.core;

/**
 * Strips simple HTML tags and turns line and list tags into plain text.
 */
public class HtmlFormatter {
    public static String htmlToText(String htmlText) {
        StringBuffer sb = new StringBuffer(htmlText);
        StringUtils.removeAll(sb, "<html>");
        StringUtils.removeAll(sb, "<body>");
        StringUtils.removeAll(sb, "<h1>");
        StringUtils.removeAll(sb, "<center>");
        StringUtils.removeAll(sb, "</center>");
        // An opening h1 is simply dropped, while the closing tag ends the heading line with a
        // newline.
        StringUtils.replaceAllIn(sb, "</h1>", "\n");
        StringUtils.removeAll(sb, "<i>");
        StringUtils.removeAll(sb, "</i>");
        StringUtils.removeAll(sb, "<b>");
        StringUtils.removeAll(sb, "</b>");
        StringUtils.removeAll(sb, "<u>");
        StringUtils.removeAll(sb, "</u>");
        StringUtils.removeAll(sb, "</body>");
        StringUtils.removeAll(sb, "</html>");
        StringUtils.replaceAllIn(sb, "<UL>", "\n");
        // List items become bullets, so <UL><LI>a</LI></UL> turns into a newline, " * a", then two
        // newlines.
        StringUtils.replaceAllIn(sb, "<LI>", " * ");
        StringUtils.replaceAllIn(sb, "</LI>", "\n");
        StringUtils.replaceAllIn(sb, "</UL>", "\n");
        StringUtils.replaceAllIn(sb, "  ", " ");
        // Runs after the double-space collapse, so the newlines it inserts are not affected by it.
        StringUtils.replaceAllIn(sb, "<br>", "\n");
        
        return sb.toString();
    }
}
