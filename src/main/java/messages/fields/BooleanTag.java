/*
 * Boolean tag written as "1" or "0" and omitted when null. readBoolean returns null when the tag
 * has no string value, and otherwise the map's boolean reading.
 */
package messages.fields;

import messages.GroupedFieldMap;

public class BooleanTag extends FixTag<Boolean> {
  public BooleanTag(MessageFields.FieldValueParser definition, Boolean value) {
    super(definition, value);
  }

  @Override
  public void appendTo(StringBuffer out) {
    appendBoolean(out, getValue());
  }
  
  public static Boolean readBoolean(GroupedFieldMap map, int tagNumber) {
    return map.getString(tagNumber) == null ? null : map.getBoolean(tagNumber);
  }
}
