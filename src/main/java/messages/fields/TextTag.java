/*
 * Text tag written as CryptoUtil.encrypt of the normalized value and skipped when that result is
 * empty. readText returns CryptoUtil.encryptRaw of the raw map string, or null when the tag is
 * missing or empty.
 */
package messages.fields;

import app.core.AppLog;
import app.core.CryptoUtil;

import messages.BaseMessage;
import messages.GroupedFieldMap;

public class TextTag extends FixTag<String> {
  public TextTag(MessageFields.FieldValueParser definition, String value) {
    super(definition, value);
  }

  @Override
  public void appendTo(StringBuffer out) {
    appendChecksum(out, CryptoUtil.encrypt(BaseMessage.normalizeValue(getValue())));
  }

  public static String readText(GroupedFieldMap map, int tagNumber) {
    final String raw = map.getString(tagNumber);
    return AppLog.isNotEmpty(raw) ? CryptoUtil.encryptRaw(raw) : null;
  }
}
