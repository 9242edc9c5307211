package app.fyi.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.fyi.FyiStrings;
import app.fyi.message.MessageField;
import app.fyi.message.MessageField.StringField;
import app.fyi.message.MessageKind;

/**
 * Something that is written as a JSON object of fields.
 */
public interface JsonSerializable {

  void putString(StringField field, String value);

  void putInteger(StringField field, Integer value);

  JSONObject toJson();

  /**
   * How a message's payload is written under its key: as a JSON object, or as its text encoded for
   * the FIX framing.
   */
  class JsonKey extends MessageField.ObjectField {

    public static final JsonKey JSON_ENCODING = new JsonKey("P", false);
    public static final JsonKey FIX_ECONDING = new JsonKey("PE", true);

    private final boolean encoded;

    private JsonKey(String name, boolean encoded) {
      super(name);
      this.encoded = encoded;
    }

    /** Writes the message type under typeField, and the payload, when there is one, under this key. */
    public void write(JSONObject target, StringField typeField, MessageKind kind, JSONObject payload) throws JSONException {
      target.put(typeField.getName(), kind.getName());
      if (payload != null) {
        target.put(getName(), encoded ? FyiStrings.encode(payload.toString()) : payload);
      }
    }
  }
}
