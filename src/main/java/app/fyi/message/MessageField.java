/*
 * Defines typed message fields, each knowing its JSON name and how to copy its value from a JSON
 * object into a Message2 by calling that message's typed put method. Read errors are logged and
 * leave the field unset. Fields are equal when both class and name match, while the hash comes
 * from the name alone, so same-named fields of different types share a hash bucket but stay
 * distinct keys.
 */
package app.fyi.message;

import static app.fyi.protocol.FyiKeys.DESCRIPTOR;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.fyi.Fyi;
import app.fyi.FyiStrings;

public abstract class MessageField<T> {

  private final String name;
  private final int nameHash;


  public static class ObjectField extends MessageField<Object> {

    public ObjectField(String name) {
      super(name);
    }

    /**
     * Object fields are not read this way; the call only logs a warning.
     */
    @Override
    public void readFrom(Message2 payload, JSONObject source) {
      Fyi.getInstance().getLogger().warn("Not supported");
    }

    /**
     * Always reads the descriptor entry, whatever this field's own name. Returns null when it is
     * absent or not an object.
     */
    public JSONObject readNestedObject(JSONObject source) {
      try {
        if (source.has(DESCRIPTOR.getName())) {
          return source.getJSONObject(DESCRIPTOR.getName());
        }
      } catch (JSONException ok) {
      }
      return null;
    }


  }

  public static class StringField extends MessageField<String> {

    private volatile IntegerField intField;

    private final Object lock = new Object();

    public StringField(String name) {
      super(name);
    }

    /**
     * The text is decoded with FyiStrings.decode before it is stored.
     */
    @Override
    public void readFrom(Message2 payload, JSONObject source) {
      try {
        if (source.has(getName())) {
          payload.putString(this, FyiStrings.decode(source.getString(getName())));
        }
      } catch (Exception err) {
        Fyi.getInstance().getLogger().error(err);
      }
    }

    /**
     * Because getString gives "" for an absent field, this returns "" rather than null when the
     * field is missing.
     */
    public String getValue(Message2 payload) {
      Object objValue = payload.getString(this);
      return (objValue instanceof String) ? (String) objValue : null;
    }

    /**
     * Checks hasField as well, so an absent field yields the given default instead of "".
     */
    public String getValueOrDefault(Message2 payload, String defaultValue) {
      Object value = payload.getString(this);
      return (value instanceof String && payload.hasField(this)) ? (String) value : defaultValue;
    }

    /**
     * Lazily makes one IntegerField with the same name, shared by all callers. The volatile field
     * and the second check under the lock stop two threads from creating two different twins.
     */
    public IntegerField getIntField() {
      IntegerField result = intField;
      if (result != null) return result;
      synchronized (lock) {
        result = intField;
        if (result == null) {
          result = new IntegerField(getName());
          intField = result;
        }
      }
      return result;
    }

  }

  public static class LongField extends MessageField<Long> {

    /**
     * Matches the sentinel that putLong refuses to store.
     */
    Long defaultValue = Long.MAX_VALUE;

    public LongField(String name) {
      super(name);
    }

    @Override
    public void readFrom(Message2 payload, JSONObject source) {
      try {
        if (source.has(getName())) {
          payload.putLong(this, source.getLong(getName()));
        }
      } catch (Exception err) {
        Fyi.getInstance().getLogger().error(err);
      }
    }

    public Long getValueOrDefault(Message2 payload) {
      return payload.getLongOrDefault(this, defaultValue);
    }

  }

  public static class BooleanField extends MessageField<Boolean> {

    /**
     * Never assigned here, so it stays false and is the default returned when the field is absent.
     */
    boolean value;

    public BooleanField(String name) {
      super(name);
    }

    @Override
    public void readFrom(Message2 payload, JSONObject source) {
      try {
        if (source.has(this.getName())) {
          final String boolValue = source.getString(this.getName());
          boolean value = "true".equalsIgnoreCase(boolValue);
          if (!value && !"false".equalsIgnoreCase(boolValue)) {
            value = source.getInt(this.getName()) == 1;
          }
          payload.putBoolean(this, value);
        }
      } catch (Exception err) {
        Fyi.getInstance().getLogger().error(err);
      }
    }

    public Boolean getValueOrDefault(Message2 payload) {
      return payload.getBoolean(this, value);
    }
  }

  public static class IntegerField extends MessageField<Integer> {

    Integer defaultValue = Integer.MAX_VALUE;

    public IntegerField(String name) {
      super(name);
    }

    /**
     * A value equal to Integer.MAX_VALUE is read but not stored, because putInt skips it.
     */
    @Override
    public void readFrom(Message2 payload, JSONObject source) {
      try {
        if (source.has(getName())) {
          payload.putInt(this, source.getInt(getName()));
        }
      } catch (Exception err) {
        Fyi.getInstance().getLogger().error(err);
      }
    }

    public Integer getValueOrDefault(Message2 payload) {
      return payload.getIntOrDefault(this, defaultValue);
    }

  }

  public static class ArrayField extends MessageField<JSONArray> {

    public ArrayField(String name) {
      super(name);
    }

    /**
     * Items are appended to whatever the message already holds under this field, so reading the
     * same source twice adds them twice.
     */
    @Override
    public void readFrom(Message2 payload, JSONObject source) {
      try {
        if (source.has(getName())) {
          final JSONArray array = source.getJSONArray(getName());
          for (int i = 0; i < array.length(); i++) {
            Object item = array.get(i);
            // Nested objects go to the message's applyArrayField hook, while scalar values and
            // nested arrays are appended in order.
            if (item instanceof JSONObject) {
              payload.applyArrayField(this, array.getJSONObject(i));
            } else {
              payload.appendToArray(this, item);
            }
          }
        }
      } catch (Exception err) {
        Fyi.getInstance().getLogger().error(err);
      }
    }

  }


  public String getName() {
    return name;
  }


  @Override
  public int hashCode() { return nameHash; }

  public abstract void readFrom(Message2 caller, JSONObject source);

  /**
   * True only when the message holds a value for this field.
   */
  public boolean accept(Message2 msg) {
    return msg.hasField(this);
  }

  MessageField(String name) {
    this.name = name;
    this.nameHash = name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    MessageField other = (MessageField) obj;
    if (name == null) {
      if (other.name != null) {
        return false;
      }
    } else if (!name.equals(other.name)) {
      return false;
    }
    return true;
  }


}
