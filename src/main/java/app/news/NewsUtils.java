package app.news;

import app.core.AppLog;

public class NewsUtils {


    public static boolean isBrowserUrl(String url) {
        if (AppLog.isEmpty(url))
            return false;

        // Matches the marker anywhere in the URL, case-sensitive.
        return url.indexOf("TWS:BROWSER") >= 0;
    }

    private static boolean isUrlBreakChar(char ch) {
        return ch <= ' ' || ch == '>';
    }


    private static final String[] PREFIXES = new String[] {"http://", "https://", "www."};

    /**
     * Gives the first URL found at or after offset, or null. All prefixes are searched in order,
     * and the earliest position seen is tried after the last one.
     */
    public static String findUrl(final String s, final int offset) {

        int minIndex = -1;
        for (int i = 0; i < PREFIXES.length ; ++i) {
            int idx = s.indexOf(PREFIXES[i], offset);
            if (idx != -1)
                minIndex = minIndex == -1 ? idx : Math.min(minIndex, idx);

            if (minIndex != -1 && i == PREFIXES.length - 1) {
                int urlEnd = minIndex;
                for (; urlEnd < s.length(); ++urlEnd) {
                    char ch = s.charAt(urlEnd);
                    if (isUrlBreakChar(ch)) {
                        break;
                    }
                }

                // urlEnd starts at minIndex and never drops below it, so this branch cannot run. At
                // the end of the string the loop itself leaves urlEnd equal to s.length().
                if (urlEnd == -1)
                    urlEnd = s.length();

                while (urlEnd >= minIndex && isUrlTrailingChar(s.charAt(urlEnd - 1))) {
                    urlEnd--;
                }

                if (urlEnd > minIndex)
                    return s.substring(minIndex, urlEnd);
            }
        }

        return null;
    }

    private static boolean isUrlTrailingChar(char ch) {
        return isUrlBreakChar(ch) || ch == '.' || ch == ';' || ch == ',' || ch == ')' || ch == '(';
    }
    /**
     * Wrap text in html and add reasonable style to make it readable.
     * @return HTML
     */
    public static String wrapHtml(String newsText, String styleText) {
        StringBuffer buffer = new StringBuffer();
        // An <html> tag is only added if the text has none. The style block is always inserted
        // before the body.
        if (newsText.indexOf("<html>") == -1)
                buffer.append("<html>");

        String defaultStyle =  " body { font-family: serif; } ";
        buffer.append("<style type=\"text/css\">")
                .append(defaultStyle)
                .append(styleText)
                .append(" </style>");

        if (newsText.indexOf("<body>") == -1)
                buffer.append("<body>");

        buffer.append(newsText);
        return buffer.toString();
    }

    public static String toHexColor(int color) {
        // The alpha byte is dropped, e.g. 0xFF336699 gives "#336699".
        return String.format("#%06X", 0xFFFFFF & color);
    }
}
