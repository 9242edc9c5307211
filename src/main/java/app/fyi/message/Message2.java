/*
 * Base of a JSON message: a kind, a version, a retained flag and an ordered payload map from field
 * to value. Typed put methods store values, the field classes' readFrom methods call them while
 * parsing, and toMessageJson wraps the payload as the descriptor beside the type and version. Some
 * absent values use sentinels: Integer.MAX_VALUE and Long.MAX_VALUE are never stored, and getInt
 * returns Integer.MAX_VALUE when a field is missing. Failed serialisation is logged and returns
 * null.
 */
package app.fyi.message;

import static app.fyi.protocol.FyiKeys.DESCRIPTOR;
import static app.fyi.protocol.FyiKeys.SUBTYPE;
import static app.fyi.protocol.FyiKeys.TIMESTAMP;
import static app.fyi.protocol.FyiKeys.TYPE;
import static app.fyi.protocol.FyiKeys.VERSION;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.fyi.Fyi;
import app.fyi.FyiStrings;
import app.fyi.message.MessageField.ArrayField;
import app.fyi.message.MessageField.BooleanField;
import app.fyi.message.MessageField.IntegerField;
import app.fyi.message.MessageField.LongField;
import app.fyi.message.MessageField.StringField;
import app.fyi.model.JsonSerializable;
import app.fyi.protocol.FyiRegistry.FyiRegistryEntry;

public abstract class Message2 implements JsonSerializable, JsonMessage {

  private final MessageKind kind;
  private final int version;
  private final boolean retained;

  /**
   * Fields are equal only when both class and name match, so a StringField and an IntegerField
   * with the same name are separate keys.
   */
  private final Map<MessageField<?>, Object> payload = new LinkedHashMap<>();

  protected Message2(MessageKind kind, int version, boolean retained) {
    this.kind = kind;
    this.version = version;
    this.retained = retained;
  }

  protected Message2(MessageKind kind, int version) {
    this(kind, version, false);
  }


  /**
   * Put methods never store null, so any stored value counts as present.
   */
  public boolean hasField(MessageField<?> field) {
    return payload.get(field) != null;
  }

  public int getVersion() {
    return version;
  }

  /**
   * Combines the message type with the SUBTYPE field, or "" when it is absent, through the
   * registry to find the more specific kind.
   */
  public MessageKind getKind() {
    return FyiRegistryEntry.resolve(getType(), SUBTYPE.getValueOrDefault(this, ""));
  }

  private Object getPayloadValue(MessageField<?> field) {
    return payload.get(field);
  }

  public MessageKind getType() {
    return kind;
  }

  @Override
  public void putString(StringField field, String value) {
    if (value != null) {
      payload.put(field, value);
    }
  }

  /**
   * The number is stored under the string field's integer twin, which has the same name but is a
   * different key.
   */
  @Override
  public void putInteger(StringField field, Integer value) {
    if (value != null) {
      payload.put(field.getIntField(), value);
    }
  }

  public void putList(ArrayField field, List<? extends JsonSerializable> list) {
    if (list != null) {
      JSONArray array = new JSONArray();
      for (JsonSerializable item : list) {
        array.put(item.toJson());
      }
      payload.put(field, array);
    }
  }

  public void putCollection(ArrayField field, Collection<? extends Object> list) {
    if (list != null) {
      JSONArray array = new JSONArray();
      for (Object item : list) {
        array.put(item);
      }
      payload.put(field, array);
    }
  }

  /**
   * Creates the array on first use. If the field already holds something other than an array, the
   * item is dropped.
   */
  public void appendToArray(ArrayField field, Object item) {
    Object payloadValue = payload.get(field);
    if (payloadValue == null) {
      payloadValue = new JSONArray();
    }
    if (payloadValue instanceof JSONArray) {
      JSONArray array = (JSONArray) payloadValue;
      array.put(item);
      payload.put(field, array);
    }
  }

  /**
   * Stored as 1 or 0, which getBoolean reads back by comparing with 1.
   */
  public void putBoolean(BooleanField field, boolean value) {
    payload.put(field, value ? 1 : 0);
  }

  public void putInt(IntegerField field, int value) {
    if (value != Integer.MAX_VALUE) {
      payload.put(field, value);
    }
  }

  public void putLong(LongField field, long value) {
    if (value != Long.MAX_VALUE) {
      payload.put(field, value);
    }
  }

  public void setTimestampNow() {
    putInt(TIMESTAMP, (int) (System.currentTimeMillis() / 1000));
  }

  public int getInt(IntegerField field) {
    Integer value = (Integer) getPayloadValue(field);
    return value != null ? value.intValue() : Integer.MAX_VALUE;
  }

  /**
   * A missing array is created and stored, so calling this getter adds the field to the payload.
   */
  public JSONArray getArray(ArrayField field) {
    Object value = getPayloadValue(field);
    JSONArray array = (JSONArray) value;
    if (array == null) {
      array = new JSONArray();
      payload.put(field, array);
    }
    return array;
  }

  public Integer getIntOrDefault(IntegerField field, Integer v) {
    Object value = getPayloadValue(field);
    return (Integer) (value == null ? v : value);
  }

  public Long getLongOrDefault(LongField field, Long v) {
    Object value = getPayloadValue(field);
    return (Long) (value == null ? v : value);
  }

  public boolean getBoolean(BooleanField field, boolean v) {
    Integer value = (Integer) getPayloadValue(field);
    return value != null ? value.intValue() == 1 : v;
  }

  /**
   * Returns "" when the field is absent, so callers cannot tell absence from an empty string by
   * this value alone.
   */
  public String getString(StringField field) {
    Object value = getPayloadValue(field);
    return (String) (value == null ? "" : value);
  }

  /**
   * An absent value throws on toString, which is caught, logged and turned into null.
   */
  public String getEncodedValue(JsonKey key) {
    try {
      Object value = getPayloadValue(key);
      return FyiStrings.encode(value.toString());
    } catch (Exception err) {
      Fyi.getInstance().getLogger().error(err);
      return null;
    }
  }

  /**
   * Keys are field names, so a string field and its integer twin map to one JSON key, and the
   * value put last replaces the other.
   */
  @Override
  public JSONObject toJson() {
    try {
      JSONObject result = new JSONObject();
      for (MessageField<?> field : payload.keySet()) {
        Object value = payload.get(field);
        result.put(field.toString(), value);
      }
      return result;
    } catch (Exception err) {
      Fyi.getInstance().getLogger().error(err);
      return null;
    }
  }

  /** The whole message as JSON text, its payload written in the given encoding. */
  @Override
  public String getString(JsonKey encoding) {
    JSONObject json = toMessageJson(encoding);
    return json != null ? json.toString() : null;
  }

  /**
   * The key's write decides how the type and the payload JSON are placed. The version and the
   * field payload, under the descriptor name, are then added directly.
   */
  public JSONObject toMessageJson(JsonKey payloadField) {
    try {
      JSONObject result = new JSONObject();
      payloadField.write(result, TYPE, kind, getPayloadJson());
      result.put(VERSION.getName(), version);
      result.put(DESCRIPTOR.getName(), toJson());
      return result;
    } catch (Exception err) {
      Fyi.getInstance().getLogger().error(err);
      return null;
    }
  }

  /**
   * The content that the message carries beside its descriptor; null for a message that has none.
   */
  protected JSONObject getPayloadJson() {
    return null;
  }

  /**
   * Despite its name, this copies each listed field out of source into this message through the
   * field's readFrom.
   */
  protected void writeFields(JSONObject source, MessageField<?>[] fields) {
    for (MessageField<?> field : fields) {
      field.readFrom(this, source);
    }
  }

  /**
   * Hook for JSON objects found inside an array field; by default they are ignored.
   */
  public void applyArrayField(ArrayField field, JSONObject subObject) {
  };

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(getClass().getSimpleName());
    builder.append(" [type ");
    builder.append(kind);
    builder.append(", subtype ");
    builder.append(getKind());
    builder.append(", version ");
    builder.append(version);
    builder.append(", payload=");
    builder.append(payload);
    builder.append("]");
    return builder.toString();
  }


}
