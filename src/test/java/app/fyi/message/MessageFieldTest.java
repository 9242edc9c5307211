/*
 * Checks that MessageField.ArrayField, reading a JSON array, keeps plain values and nested arrays
 * in the message's array, while each JSON object goes to the message's applyArrayField instead.
 */
package app.fyi.message;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import app.fyi.Fyi;
import app.fyi.FyiLogger;

public class MessageFieldTest {

    @Test(timeout = 10000)
    public void arrayWithANestedArrayKeepsEveryElement() throws Exception {
        // A Fyi whose logger drops all output is installed before parsing, so whatever the read
        // logs goes nowhere.
        Fyi.install(new Fyi(new FyiLogger() {
            @Override public void logInfo(String message) { }
            @Override public void logDebug(String message) { }
            @Override public boolean isDebugEnabled() { return false; }
            @Override public void logWarn(String message) { }
            @Override public void logFatal(String message) { }
            @Override public void logException(Exception exception) { }
        }));
        MessageField.ArrayField field = new MessageField.ArrayField("TY");
        final List<String> objects = new ArrayList<>();
        // The anonymous message records each object handed to applyArrayField, so the test can see
        // which elements left the array.
        Message2 message = new Message2(null, 1) {
            @Override
            public void applyArrayField(MessageField.ArrayField arrayField, JSONObject subObject) {
                objects.add(subObject.toString());
            }
        };

        field.readFrom(message, new JSONObject("{\"TY\":[\"a\",[\"b\",\"c\"],{\"k\":1},\"d\"]}"));

        JSONArray values = message.getArray(field);
        // Of the four elements only the object is diverted, leaving three in their original order.
        assertEquals(3, values.length());
        assertEquals("a", values.get(0));
        assertEquals("[\"b\",\"c\"]", values.get(1).toString());
        assertEquals("d", values.get(2));
        assertEquals(List.of("{\"k\":1}"), objects);
    }
}
