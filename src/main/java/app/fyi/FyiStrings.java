package app.fyi;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import messages.fields.MessageFields;

/**
 * Texts of the notification messages travel URL-encoded (UTF-8), so that they pass the FIX framing.
 */
public class FyiStrings {

  private static final String UTF8 = "UTF-8";
  private static final char SOH = 1;

  public static String encode(String text) {
    if (text == null) {
      return null;
    }
    try {
      return URLEncoder.encode(text, UTF8);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String decode(String text) {
    if (text == null) {
      return null;
    }
    try {
      return URLDecoder.decode(text, UTF8);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Decodes, in a raw FIX message, the value of each encoded text field; the other fields stay as
   * they are.
   */
  public static String normalize(String raw) {
    String prefix = SOH + String.valueOf(MessageFields.EncodedText.getTag()) + "=";
    StringBuilder sb = new StringBuilder(raw.length());
    int pos = 0;
    int start;
    while ((start = raw.indexOf(prefix, pos)) >= 0) {
      int valueStart = start + prefix.length();
      int end = raw.indexOf(SOH, valueStart);
      if (end < 0) {
        end = raw.length();
      }
      sb.append(raw, pos, valueStart);
      sb.append(decode(raw.substring(valueStart, end)));
      pos = end;
    }
    sb.append(raw, pos, raw.length());
    return sb.toString();
  }
}
