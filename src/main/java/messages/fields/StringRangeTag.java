/*
 * String tag written as-is and omitted when null or empty. readString reads a whole tag, and
 * readSubstring delegates to the map's getStringAt with a group index and a tag number.
 */
package messages.fields;

import messages.GroupedFieldMap;

public class StringRangeTag extends FixTag<String> {
  public StringRangeTag(MessageFields.FieldValueParser definition, String value) {
    super(definition, value);
  }

  @Override
  public void appendTo(StringBuffer out) {
    appendChecksum(out, getValue());
  }

  public static String readString(GroupedFieldMap map, int tagNumber) {
    return map.getString(tagNumber);
  }
  
  public static String readSubstring(GroupedFieldMap map, int group, int tagNumber) {
    return map.getStringAt(group, tagNumber);
  }
}
