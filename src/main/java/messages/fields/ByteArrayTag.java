/*
 * Holds raw bytes that are written to a message in FileDecoder's text encoding; encodeBytes
 * decodes such text back to bytes and returns null for empty input. getStringValue and toString
 * show the bytes themselves as a platform-default String, not the encoded form that appendTo
 * writes.
 */
package messages.fields;

import app.core.AppLog;
import app.core.FileDecoder;

public class ByteArrayTag extends FixTag<byte[]> {
  public ByteArrayTag(MessageFields.FieldValueParser definition, byte[] value) {
    super(definition, value);
  }

  @Override
  public void appendTo(StringBuffer out) {
    appendChecksum(out, new String(FileDecoder.encode(getValue())));
  }

  public static byte[] encodeBytes(String in) {
    return AppLog.isNotEmpty(in) ? FileDecoder.decode(in.getBytes()) : null;
  }

  @Override
  public String getStringValue() {
    byte[] value = getValue();
    return value != null ? new String(value) : null;
  }

  @Override
  public String toString() {
    byte[] value = getValue();
    return "FixTag[" + getDefinition().name() + "(" + getDefinition().tagNumber() + ")=" +
           (value != null ? new String(getValue()) : "null") + "]";
  }
}
