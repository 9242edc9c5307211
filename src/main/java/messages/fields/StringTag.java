/*
 * String tag whose output is the normalized value passed through CryptoUtil.decrypt with '$' in
 * front; because of that prefix the result is never empty, so appendChecksum always writes it.
 */
package messages.fields;

import app.core.CryptoUtil;

import messages.BaseMessage;

public class StringTag extends FixTag<String> {
  public StringTag(MessageFields.FieldValueParser definition, String value) {
    super(definition, value);
  }

  @Override
  public void appendTo(StringBuffer out) {
    appendChecksum(out, encodeString(getValue()));
  }

  public static String encodeString(String in) {
    return '$' + CryptoUtil.decrypt(BaseMessage.normalizeValue(in));
  }  
}
