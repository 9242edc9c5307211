/*
 * Base for typed message fields: each tag pairs a field definition with a value. Subclasses
 * implement appendTo by calling one of the protected append helpers, which write the tag number,
 * '=', the value and BaseMessage's SEPARATOR. Every helper writes nothing for a null value, and
 * appendChecksum also skips empty strings before delegating to appendField, so absent fields never
 * appear in output. writeTo is unsupported, so tags are written only through appendTo.
 */
package messages.fields;

import app.core.AppLog;

import messages.BaseMessage;

/**
 * Base class for all typed tag values.
 */
public abstract class FixTag<T> extends BaseMessage {
  private final MessageFields.FieldValueParser fDefinition;
  private final T fValue;

  public MessageFields.FieldValueParser getDefinition() {
    return fDefinition;
  }

  public int getTagNumber() {
    return fDefinition.tagNumber();
  }

  public T getValue() {
    return fValue;
  }

  public FixTag(MessageFields.FieldValueParser definition, T value) {
    fDefinition = definition;
    fValue = value;
  }

  public String getStringValue() {
    return fValue != null ? fValue.toString() : null;
  }

  protected void appendChecksum(StringBuffer sb, final String value) {
    if (AppLog.isEmpty(value)) {
      return;
    }
    appendField(sb, fDefinition.tagNumber(), value);
  }

  protected void appendLong(StringBuffer sb, Long value) {
    if (value == null) {
      return;
    }
    sb.append(fDefinition.tagNumber());
    sb.append('=');
    sb.append(value);
    sb.append(SEPARATOR);
  }

  protected void appendDouble(StringBuffer sb, Double value) {
    if (value == null) {
      return;
    }
    sb.append(fDefinition.tagNumber());
    sb.append('=');
    sb.append(value);
    sb.append(SEPARATOR);
  }

  protected void appendInteger(StringBuffer sb, Integer value) {
    if (value == null) {
      return;
    }
    sb.append(fDefinition.tagNumber());
    sb.append('=');
    sb.append(value);
    sb.append(SEPARATOR);
  }

  protected void appendNumber(StringBuffer sb, Number value) {
    if (value == null) {
      return;
    }
    sb.append(fDefinition.tagNumber());
    sb.append('=');
    sb.append(value);
    sb.append(SEPARATOR);
  }

  protected void appendBoolean(StringBuffer sb, Boolean value) {
    if (value == null) {
      return;
    }
    sb.append(fDefinition.tagNumber());
    sb.append('=');
    sb.append(toFlag(value));
    sb.append(SEPARATOR);
  }

  /**
   * Unboxes its argument, so null throws; appendBoolean checks for null before calling it.
   */
  public static String toFlag(Boolean value) {
    return value.booleanValue() ? "1" : "0";
  }

  /**
   * Only exactly "1" is true; null, "0", "Y" or any other text gives FALSE, never null.
   */
  public static Boolean fromFlag(String sCode) {
    return "1".equals(sCode) ? Boolean.TRUE : Boolean.FALSE;
  }

  protected void appendCharacter(StringBuffer sb, Character value) {
    if (value == null) {
      return;
    }
    sb.append(fDefinition.tagNumber());
    sb.append('=');
    sb.append(value);
    sb.append(SEPARATOR);
  }
  
  @Override
  public String toString() {
    return "FixTag[" + fDefinition.name() + '(' + fDefinition.tagNumber() + ")=" + 
                                                      (fValue != null ? fValue.toString() : "null") + ']';
  }

  @Override
  protected void writeTo(StringBuffer stringBuffer) {
    throw new UnsupportedOperationException();
  }

  public abstract void appendTo(StringBuffer sb);
}
