/*
 * Reads and rewrites strings of key/value pairs separated by ';', each pair split at its first
 * '/'.
 */
package ar.valsarex;

import com.connection.util.DelimitedTokenizer;

public class PairListUtils
{
  public static String getValueForKey(String list, String key)
  {
    String value = null;
    DelimitedTokenizer tokenizer = new DelimitedTokenizer(list, ";");
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      int separatorPos = token.indexOf("/");
      // Tokens with no '/' or with '/' first are skipped; the first matching key wins and null
      // means not found. Example: list "a/1;b/2" with key "b" gives "2".
      if (separatorPos > 0) {
        if (token.substring(0, separatorPos).equals(key)) {
          value = token.substring(separatorPos + 1);
          break;
        }
      }
    }
    return value;
  }

  public static String withEntry(String list, String key, String value)
  {
    // The new pair always comes first, followed by the old pairs in order minus those with the
    // same key; example: list "a/1;b/2", key "b", value "3" gives "b/3;a/1".
    StringBuffer newValue = new StringBuffer();
    boolean replace = false;
    newValue.append(key);
    newValue.append("/");
    newValue.append(value);
    if (list != null) {
      DelimitedTokenizer tokenizer = new DelimitedTokenizer(list, ";");
      while (tokenizer.hasMoreTokens()) {
        String pair = tokenizer.nextToken();
        int separator = pair.indexOf("/");
        if (separator > 0) {
          if (pair.substring(0, separator).equals(key)) {
            replace = true;
          }
        }
        // replace is reset after each skipped pair, so every pair with the key is dropped, not
        // just the first.
        if (!replace) {
          newValue.append(";");
          newValue.append(pair);
        }
        else {
          replace = false;
        }
      }
    }
    return newValue.toString();
  }
}
