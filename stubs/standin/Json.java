// Stand-in for the broker's server (which can't be had): writes the JSON values of its replies.
package standin;

public class Json {

    /** A JSON string literal of the text. */
    public static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < ' ') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    /** An object of string values from name, value pairs; a null value is left out. */
    public static String object(String... namesAndValues) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                out.append(out.length() > 1 ? "," : "").append(quote(namesAndValues[i])).append(':').append(quote(namesAndValues[i + 1]));
            }
        }
        return out.append('}').toString();
    }
}
