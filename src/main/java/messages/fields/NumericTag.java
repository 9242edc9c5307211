/*
 * Number tag that keeps its source text next to the parsed value. The String constructor parses
 * that text, and appendTo writes the value in BigDecimal plain notation so doubles never come out
 * in exponent form.
 */
package messages.fields;

import app.core.AppLog;

import messages.GroupedFieldMap;

import java.math.BigDecimal;

public class NumericTag extends FixTag<Number> {
  public NumericTag(MessageFields.FieldValueParser definition, String value) {
    this(definition, parseNumber(value), value);
  }

  private final String fText;

  public String getText() {
    return fText;
  }

  public NumericTag(MessageFields.FieldValueParser definition, Number value, String text) {
    super(definition, value);
    fText = text;
  }

  @Override
  public void appendTo(StringBuffer out) {
    final Number v = getValue();
    if (v == null) {
      appendNumber(out, v);
    } else {
      // Goes through doubleValue, so an Integer 5 is written as "5.0", and 1.0E-7 as "0.00000010".
      appendChecksum(out, BigDecimal.valueOf(v.doubleValue()).toPlainString());
    }
  }


  public static Number readNumber(GroupedFieldMap map, int tagNumber) {
    return parseNumber(map.getString(tagNumber));
  }
  
  /**
   * Tries Integer first, then Double, so "42" gives an Integer while "42.5" or "3000000000" give a
   * Double. Empty text gives null without logging; unparsable text is logged and also gives null.
   */
  private static Number parseNumber(String value) {
    Number num = null;
    if (AppLog.isEmpty(value)) {
      return num;
    }
    try {
      num = Integer.parseInt(value);
    } catch (NumberFormatException e1) {
      // Ignored
    }
    if (num == null) {
      try {
        num = Double.parseDouble(value);
      } catch (NumberFormatException e1) {
        // Ignored
      }
    }
    if (num == null) {
      AppLog.logAlert("FractionTag.parseValue: failed to parse " + value);
    }
    return num;
  }
}
