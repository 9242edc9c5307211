package messages;

import com.connection.fix.FixUtils;

public abstract class BaseMessage extends FixUtils {

    /** Separates the groups of a value. */
    public static final String GS = String.valueOf('\u001d');
    /** Separates the records of a value. */
    public static final String RECORD_SEPARATOR = RS;
    /** Separates the items of a record. */
    public static final String ITEM_SEPARATOR = String.valueOf('\u001f');
    /** Separates the parts of a value sent as one text, such as the values of an order field. */
    public static final String DELIMITER = String.valueOf('\u001c');
    /** Separates the entries of a plain list. */
    public static final String LIST_SEPARATOR = ",";

    /**
     * Makes a value fit for a field: the field separator can't stand inside a value, so each one
     * becomes a space. Null gives an empty value.
     */
    public static String normalizeValue(String value) {
        return value == null ? "" : value.replace(SOH_CHAR, ' ');
    }

    /**
     * Encoding errors are passed to the single registered listener.
     */
    @Override
    protected void onEncodingError() {
        ErrorNotifier.notifyListener();
    }

}
