package format;

import app.core.ObjectList;

/**
 * The values a list of names is filtered by when it is formatted; DEFAULT keeps every name.
 */
public class FormatMode {
    public static final ObjectList<String> DEFAULT = null;
}
