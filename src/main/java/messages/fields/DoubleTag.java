/*
 * Double tag written as tag=value followed by the separator and skipped when null; readDouble
 * passes straight through to the map's getDouble.
 */
package messages.fields;

import messages.GroupedFieldMap;

public class DoubleTag extends FixTag<Double> {
  public DoubleTag(MessageFields.FieldValueParser definition, Double value) {
    super(definition, value);
  }

  @Override
  public void appendTo(StringBuffer out) {
    appendDouble(out, getValue());
  }

  public static Double readDouble(GroupedFieldMap map, int tagNumber) {
    return map.getDouble(tagNumber);
  }
}
