/*
 * Builds a FieldMap from FIX text by passing it to FixUtils.parseMessage, which calls handleField
 * back for each field. Tags that Message2.isRepeatingTag reports are gathered into a list, and
 * every other tag keeps the last value seen.
 */
package messages;

import app.core.AppLog;
import com.connection.fix.FixUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows messages fields to have repeating values
 */
public class GroupedFieldMap extends FieldMap implements FixUtils.FieldHandler {

    public static GroupedFieldMap fromString(String text) {
        GroupedFieldMap map = new GroupedFieldMap();
        if (AppLog.isNotEmpty(text)) {
            // Null or empty text gives an empty map without parsing.
            map.parseFields(text);
        }
        return map;
    }

    @Override
    protected void parseFields(String text) {
        FixUtils.parseMessage(text, this);
    }

    // values of repeating tags are collected in a list
    @Override
    public void handleField(int tag, String value) {
        if (Message2.isRepeatingTag(tag)) {
            // The first value of a repeating tag creates the list, and later values are appended
            // in arrival order.
            List<String> values = (List<String>) get(tag);
            if (values == null) {
                values = new ArrayList<String>();
                put(tag, values);
            }
            values.add(value);
        } else {
            // The Object cast selects put(int, Object), so a later value of the same tag replaces
            // the earlier one.
            put(tag, (Object) value);
        }
    }

}
