/*
 * Long tag written as tag=value and omitted when null. readLong returns the map's boxed long, and
 * readPrimitiveLong its primitive long.
 */
package messages.fields;

import messages.GroupedFieldMap;

public class LongTag extends FixTag<Long> {
  public LongTag(MessageFields.FieldValueParser definition, Long value) {
    super(definition, value);
  }

  @Override
  public void appendTo(StringBuffer out) {
    appendLong(out, getValue());
  }

  public static Long readLong(GroupedFieldMap map, int tagNumber) {
    return map.getLongObject(tagNumber);
  }

  public static long readPrimitiveLong(GroupedFieldMap map, int tagNumber) {
    return map.getLong(tagNumber);
  }
}
