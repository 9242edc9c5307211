/*
 * Integer tag written as tag=value and omitted when null. readInt returns the map's primitive int,
 * while readInteger returns the boxed value from getInteger.
 */
package messages.fields;

import messages.GroupedFieldMap;

public class IntegerTag extends FixTag<Integer> {
  public IntegerTag(MessageFields.FieldValueParser definition, Integer value) {
    super(definition, value);
  }

  @Override
  public void appendTo(StringBuffer out) {
    appendInteger(out, getValue());
  }

  public static int readInt(GroupedFieldMap map, int tagNumber) {
    return map.getInt(tagNumber);
  }
  
  public static Integer readInteger(GroupedFieldMap map, int tagNumber) {
    return map.getInteger(tagNumber);
  }
}
