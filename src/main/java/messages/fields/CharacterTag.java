/*
 * Single-character tag, omitted from output when null. readCharacter returns null when the tag has
 * no string value, and otherwise the map's char boxed as a Character.
 */
package messages.fields;

import messages.GroupedFieldMap;

public class CharacterTag extends FixTag<Character> {
  public CharacterTag(MessageFields.FieldValueParser definition, Character value) {
    super(definition, value);
  }

  @Override
  public void appendTo(StringBuffer out) {
    appendCharacter(out, getValue());
  }
  
  public static Character readCharacter(GroupedFieldMap map, int tagNumber) {
    return map.getString(tagNumber) == null ? null : new Character(map.getChar(tagNumber));
  }
}
