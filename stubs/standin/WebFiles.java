// Stand-in for the broker's server (which can't be had): the files that it hands to the app's web-driven
// screens (columns.json and the web apps' pages), read from the folder stubs/standin/files.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class WebFiles {

    /** The file's text. */
    public static String read(String name) throws IOException {
        try (InputStream in = WebFiles.class.getResourceAsStream("files/" + name)) {
            if (in == null) {
                throw new IOException("no file " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The file's version: a hash of its text, so that a changed file is sent anew. */
    public static String version(String text) {
        return Integer.toHexString(text.hashCode());
    }
}
