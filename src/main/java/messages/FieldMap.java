/*
 * Stores message fields in a Hashtable keyed by boxed tag numbers and reads them back as typed
 * values. A tag holds either one String or a List of Strings for repeated values, and the readers
 * handle both shapes. Booleans are written as "1" or "0" and read by the first character. The
 * numeric readers turn a missing or empty value into 0 or null and log an alert on text that does
 * not parse. Subclasses fill the map through parseFields.
 */
package messages;

import app.core.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Maps FIX tag numbers to field values
 */
public abstract class FieldMap extends Hashtable {

// Set tag values

    protected Object get(int tag) {
        // Tags are boxed so that the int overloads reach the same Integer keys that the Hashtable
        // methods use.
        return get(new Integer(tag));
    }

    public Object put(int tag, Object value) {
        return put(new Integer(tag), value);
    }

    public Object setValue(int tag, Object value) {
        return put(tag, value);
    }

    public Object put(int tag, boolean value) {
        // True is stored as "1" and false as "0", which parseBoolean reads back by checking only
        // the first character.
        return put(new Integer(tag), (value ? "1" : "0"));
    }

    public Object put(int tag, long value) {
        return put(new Integer(tag), String.valueOf(value));
    }

    public Object put(Integer tag, long value) {
        return put(tag, String.valueOf(value));
    }

// Get tag values

    public boolean hasField(int tag) {
        return (containsKey(new Integer(tag)));
    }

    public String getString(int tag) {
        return getFirstString(new Integer(tag));
    }

    /*
     * Always returns a list of possible values of an tag
     */

    public List<String> getStrings(int tag) {
        return getStringList(new Integer(tag));
    }

    /*
     * Always returns a list of possible values of an tag
     */

    public List<String> getStringList(Integer tag) {
        // A List is returned as it is stored, so changes to it reach the map. A single String is
        // wrapped in a fixed-size one-element list, and a missing tag gives a new empty list.
        Object strings = get(tag);
        if (strings instanceof List) {
            return (List<String>) strings;

        } else if (strings != null) {
            return Arrays.asList((String) strings);

        } else {
            return new ArrayList<String>();
        }
    }

    public String getFirstString(Integer tag) {
        Object strings = get(tag);

        if (strings instanceof List) {
            List<String> values = (List<String>) strings;
            // For a repeated tag this is the first value received.
            return values.get(0);

        } else {
            // A missing tag gives null.
            return (String) strings;
        }
    }

    public String getStringAt(int tag, int index) {
        List<String> l = (List<String>) get(new Integer(tag));
        // Gives null when the tag is missing or the index is past the end, e.g. index 2 on a
        // two-value list.
        return ((l == null) || (index >= l.size()) ? null : l.get(index));
    }

    public int getInt(int tag) {
        String value = getString(tag);
        // A missing or empty value gives 0, as does text that does not parse, e.g. "12a" (which is
        // also logged). So 0 can't be told apart from a stored "0"; getInteger returns null in
        // these cases instead.
        if (!AppLog.isEmpty(value)) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException nfx) {
                AppLog.logAlert("AbstractMapIntToString.getInt Parse to int error. Input string: " + value);
                return 0;
            }
        } else {
            return 0;
        }
    }

    public int getIntByKey(Integer key) {
        // Works like getInt but takes an already boxed key.
        String value = getFirstString(key);
        if (!AppLog.isEmpty(value)) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException nfx) {
                AppLog.logAlert("AbstractMapIntToString.getInt Parse to int error. Input string: " + value);
                return 0;
            }
        } else {
            return 0;
        }
    }

    public Integer getInteger(int tag) {
        String value = getString(tag);
        if (!AppLog.isEmpty(value)) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException nfx) {
                AppLog.logAlert("AbstractMapIntToString.getInteger Parse to int error. Input string: " + value);
                return null;
            }
        } else {
            return null;
        }
    }

    public long getLong(int tag) {
        String value = getString(tag);
        if (!AppLog.isEmpty(value)) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException nfx) {
                AppLog.logAlert("AbstractMapIntToString.getLong Parse to long error. Input string: " + value);
                return 0;
            }
        } else {
            return 0;
        }
    }

    public Long getLongObject(int tag) {
        String value = getString(tag);
        if (!AppLog.isEmpty(value)) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException nfx) {
                AppLog.logAlert("AbstractMapIntToString.getLongObject Parse to long error. Input string: " + value);
                return null;
            }
        } else {
            return null;
        }
    }

    public Boolean getBoolean(int tag) {
        String value = getString(tag);
        return toBoolean(value);
    }

    public boolean isTrue(int tag) {
        String value = getString(tag);
        return parseBoolean(value);
    }

    public static boolean parseBoolean(String value) {
        // Only the first character counts: "1" and "10" are true, while "0", "true", "" and null
        // are false.
        return !AppLog.isEmpty(value) && (value.charAt(0) == '1');
    }

    public static Boolean toBoolean(String value) {
        // Gives null instead of false when the value is null or empty, so a caller can tell an
        // unset flag from "0".
        return (AppLog.isNotEmpty(value)
                ? new Boolean(parseBoolean(value)) : null);
    }

    public char getChar(int tag) {
        String value = getString(tag);
        return firstChar(value);
    }

    public Double getDouble(int tag) {
        String value = getString(tag);
        // Gives null only when the tag is missing; any other value goes straight to
        // Double.parseDouble.
        return (value == null ? null : new Double(Double.parseDouble(value)));
    }

    public static char firstChar(String value) {
        // Gives '\0' when the value is null or empty.
        return (!AppLog.isEmpty(value) ? value.charAt(0) : '\0');
    }

    public static Character toCharacter(String strValue) {
        return (AppLog.isEmpty(strValue) ? null : new Character(strValue.charAt(0)));
    }

// Parsing

    protected abstract void parseFields(String text);

}
