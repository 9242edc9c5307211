/*
 * Holds a byte array that is written to a message as hex text through XorCodec; encodeBinary turns
 * hex text back into bytes and gives null for empty input. getStringValue and toString instead
 * show the raw bytes as a String in the platform default charset.
 */
package messages.fields;

import app.core.AppLog;

import com.connection.util.XorCodec;

public class BinaryTag extends FixTag<byte[]> {
  public BinaryTag(MessageFields.FieldValueParser definition, byte[] value) {
    super(definition, value);
  }

  @Override
  public void appendTo(StringBuffer out) {
    appendChecksum(out, XorCodec.bytesToHex(getValue()));
  }

  public static byte[] encodeBinary(String in) {
    return AppLog.isNotEmpty(in) ? XorCodec.hexToBytes(in) : null;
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
