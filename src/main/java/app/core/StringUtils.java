/*
 * Static string helpers used across the app: substring search, deletion and replacement on
 * StringBuffers, splitting into lists, concatenation that skips nulls, line wrapping, escape
 * decoding and encoding, word masking, and XOR-based encoding of bytes and strings. The
 * replacement and removal methods all build on findIndexFrom, a linear scan that returns the first
 * match at or after a start index. A static initializer fills the symbol swap table from
 * TextTemplates and builds the masked word list, so both are ready before any method of the class
 * runs.
 */
package app.core;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import app.auth.UserCredentials;
import app.cloud.s3.CloudStorage;
import app.prompt.SecType;
import com.connection.util.XorCodec;
import text.TextTemplates;

public class StringUtils {

    /**
     * Maps each of the two template symbols to the other, so applyReplacements can swap them in a
     * single pass; filled in the static block.
     */
    private static final Hashtable symbolReplacements;
    public static final char DIGITS[];
    /**
     * Words that maskWords overwrites with asterisks, checked in array order against the
     * lower-cased text.
     */
    public static final String maskedWords[];

    /**
     * Deletes occurrences of mask in place. The search resumes at the deletion index, so a match
     * formed across the deletion point that starts before it is left alone: removing "ab" from
     * "aabb" deletes at 1 and leaves "ab".
     */
    public static void removeAll(StringBuffer sbuffer, String mask) {
        int n1 = mask.length();
        int index = 0;
        for (; (index = findIndexFrom(sbuffer, mask, index)) != -1;)
            sbuffer.delete(index, index + n1);
    }

    /**
     * Copies text into a buffer, replaces every occurrence of mask through replaceAllIn and
     * returns the result; text must not be null.
     */
    public static String replace2(String text, String mask, String replace) {
        StringBuffer sb = new StringBuffer(text);
        replaceAllIn(sb, mask, replace);
        return sb.toString();
    }

    /**
     * Replaces each mask occurrence in place; when replace is empty by AppLog's test, this is pure
     * deletion and the search resumes at the same index, as in removeAll.
     */
    public static void replaceAllIn(StringBuffer sb, String mask, String replace) {
        int mLen = mask.length();
        int index = 0;
        while ((index = findIndexFrom(sb, mask, index)) != -1) {
            sb.delete(index, index + mLen);
            if (AppLog.isNotEmpty(replace)) {
                sb.insert(index, replace);
                // skip the matches that would lie wholly in the inserted text, so a replacement holding the mask is not matched again
                index = Math.max(index, index + replace.length() - mLen + 1);
            }
        }
    }

    /**
     * Returns the first index at or after fromIndex where mask matches, or -1. A candidate that
     * runs past the end fails on the j >= n1 check instead of throwing. An empty mask matches at
     * fromIndex when that is below the length.
     */
    public static int findIndexFrom(StringBuffer sbuffer, String mask, int fromIndex) {
        int n1 = sbuffer.length();
        int n2 = mask.length();

        for (int index = fromIndex; index < n1; index++) {
            boolean equals = true;

            for (int i = 0, j = index; i < n2; i++, j++)
                if (j >= n1 || sbuffer.charAt(j) != mask.charAt(i)) {
                    equals = false;
                    break;
                }

            if (equals)
                return index;
        }

        return -1;
    }

    /**
     * Splits s at each tocken into an ExpiryData. Empty pieces between adjacent tokens are kept,
     * but a trailing token adds no empty piece and an empty s gives none: "a,,b," with "," gives
     * "a", an empty piece, then "b".
     */
    public static ExpiryData split(String s, String tocken) {
        int sLen = tocken.length(), len = s.length();
        ExpiryData sList = new ExpiryData();

        for (int index = 0; index < len; ) {
            int i = s.indexOf(tocken, index);

            if (i == -1) {
                sList.addString(s.substring(index));
                index = len;
            } else {
                sList.addString(s.substring(index, i));
                index = i + sLen;
            }
        }

        return sList;
    }

    /**
     * Same splitting rules as split, returned as an ArrayList.
     */
    public static List<String> splitToList(String s, String token) {
        int sLen = token.length(), len = s.length();
        List<String> sList = new ArrayList<String>();

        for (int index = 0; index < len; ) {
            int i = s.indexOf(token, index);

            if (i == -1) {
                sList.add(s.substring(index));
                index = len;
            } else {
                sList.add(s.substring(index, i));
                index = i + sLen;
            }
        }

        return sList;
    }

    /**
     * Joins the arguments' string forms, skipping nulls instead of appending "null": concat("a",
     * null) returns "a".
     */
    public static String concat(Object o1, Object o2) {
        return concat(o1, o2, null);
    }

    public static String concat(Object o1, Object o2, Object o3) {
        StringBuffer sb = new StringBuffer();
        if (o1 != null) sb.append(o1);
        if (o2 != null) sb.append(o2);
        if (o3 != null) sb.append(o3);
        return sb.toString();
    }

    /**
     * The four- to six-argument forms pad with null and chain up to the seven-argument form, which
     * drops the nulls.
     */
    public static String concat(Object o1, Object o2, Object o3, Object o4) {
        return concat(o1, o2, o3, o4, null);
    }

    public static String concat(Object o1, Object o2, Object o3, Object o4, Object o5) {
        return concat(o1, o2, o3, o4, o5, null);
    }

    public static String concat(Object o1, Object o2, Object o3, Object o4, Object o5, Object o6) {
        return concat(o1, o2, o3, o4, o5, o6, null);
    }

    public static String concat(Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7) {
        StringBuilder sb = new StringBuilder();
        if (o1 != null) sb.append(o1);
        if (o2 != null) sb.append(o2);
        if (o3 != null) sb.append(o3);
        if (o4 != null) sb.append(o4);
        if (o5 != null) sb.append(o5);
        if (o6 != null) sb.append(o6);
        if (o7 != null) sb.append(o7);
        return sb.toString();
    }

    /**
     * Gives the bare number when AppLog reports token empty, else number@token: (5, "x") gives
     * "5@x".
     */
    public static String formatWithSuffix(int number, String token) {
        return AppLog.isEmpty(token) ? String.valueOf(number) : String.valueOf(number) + "@" + token;
    }

    /**
     * If specified string contains RS characters then return value of
     * DecimalFormatSymbols.getInfinity() as replacement
     */
    public static String replaceRecordSeparator(String decimal) {
        // The infinity text comes from the default locale's DecimalFormatSymbols, so the
        // replacement depends on that locale.
        final String infinity = DecimalFormatSymbols.getInstance().getInfinity();
        // Only the first RS character (code 30) is replaced, and the string is left alone if it
        // already holds the infinity text.
        if (!AppLog.isEmpty(decimal) && !decimal.contains(infinity) && decimal.indexOf(30) > -1) {
            String rs = String.valueOf((char) 30);
            return decimal.replaceFirst(rs, infinity);
        }
        return decimal;
    }

    // For option 'S' swaps every occurrence of the paired symbols with each other
    public static String applyReplacements(String pnl, char option) {
        // Any option other than 'S', or an empty pnl, returns the input untouched.
        if ('S' != option || AppLog.isEmpty(pnl)) {
            return pnl;
        }

        StringBuffer res = new StringBuffer();
        int index = 0;
        int next = -1;
        while (index >= 0) {
            next = -1;
            String rep = null;
            // Each pass picks, over all keys, the earliest occurrence at or after index. While
            // next is -1 any key replaces it, so a key that was not found is overwritten by a
            // later one that was. When two keys start at the same index the one enumerated first
            // wins, and Hashtable enumeration order is not specified.
            for (Enumeration keys = symbolReplacements.keys(); keys.hasMoreElements(); ) {
                String key = (String) keys.nextElement();
                int idx = pnl.indexOf(key, index);
                if (next == -1 || (idx >= 0 && idx < next)) {
                    rep = key;
                    next = idx;
                }
            }

            // No key remains ahead, so the rest is copied and index = -1 ends the loop.
            if (next < 0) {
                res.append(pnl.substring(index));
                index = -1;
            } else {
                res.append(pnl.substring(index, next));
                res.append(symbolReplacements.get(rep));
                // Scanning resumes after the matched key, so swapped text is never rescanned: with
                // symbols X and Y, "XY" becomes "YX" rather than swapping back.
                index = next + rep.length();
                next = -1;
            }
        }

        return res.toString();
    }

    // Decodes the two hex digits at the start of each part that follows a separator
    public static String decodeHexEscapes(String line) {
        ExpiryData vals = split(line, "");
        boolean leadingSeparator = line.startsWith("");
        StringBuffer retVal = new StringBuffer(line.length());

        for (int i = 0, size = vals.size(); i < size; i++) {
            String val = vals.getString(i);
            // Every part after the first, and the first too when the line opens with the
            // separator, has its first two characters read as hex and replaced by that char; parts
            // shorter than two characters are copied as they are.
            if (i > 0 || leadingSeparator) {
                if (val.length() >= 2) {
                    // Two hex digits give one char in 0-255: "4A" gives 4 << 4 | 10 = 74, the char
                    // 'J'.
                    int byteVal = Character.digit(val.charAt(0), 16) << 4 | Character.digit(val.charAt(1), 16);
                    retVal.append((char) byteVal);
                    retVal.append(val.substring(2));
                } else {
                    retVal.append(val);
                }
            } else {
                retVal.append(val);
            }
        }
        return retVal.toString();
    }

    /**
     * Only for codes matching SecType.FUTURE with a description that contains "(" and ends with
     * ")": returns the trimmed text before the first "(", so "ES Mar (CME)" gives "ES Mar". In
     * every other case it returns null.
     */
    public static String extractShortDescription(String secType, String description1) {
        String retval = null;
        if (SecType.FUTURE.matchesCode(secType) && AppLog.isNotEmpty(description1)) {
            int index = description1.indexOf("(");
            if (index >= 0 && description1.endsWith(")")) {
                try {
                    retval = description1.substring(0, index).trim();
                } catch (IndexOutOfBoundsException e) {
                    AppLog.logError("Failed to parse short description1=" + description1, e);
                }
            }
        }
        return retval;
    }

    /**
     * Lower-cases the whole string, then overwrites the first occurrence of each masked word with
     * one asterisk per letter; later occurrences stay, so "My Mobile mobile" gives "my ******
     * mobile". The result is lower-case even when nothing is masked, and str must not be null.
     */
    public static String maskWords(String str) {
        String ret = str.toLowerCase();
        for (int i = 0; i < maskedWords.length; i++) {
            String word = maskedWords[i];
            int len = word.length();
            int index = ret.indexOf(word);
            if (index != -1) {
                String replacement = "";
                for (int j = 0; j < len; j++) {
                    replacement += "*";
                }
                ret = ret.substring(0, index) + replacement + ret.substring(index + len);
            }
        }
        return ret;
    }

    /**
     * Strings that are empty or fit in maxLen come back as they are; longer ones get the space
     * nearest the middle turned into a newline, and with no space at all the string is returned
     * unchanged.
     */
    public static String wrapLine(String str, int maxLen) {
        if (!AppLog.isNotEmpty(str)) {
            return str;
        }

        int strLen = str.length();
        if (strLen <= maxLen) {
            return str;
        }

        int half = strLen / 2;
        int sp1 = str.indexOf(' ', half);
        int sp2 = str.lastIndexOf(' ', half);
        if (sp1 == -1) {
            // use sp2
            return sp2 != -1 ? insertNewline(str, sp2) : str;
        } else if (sp2 == -1) {
            // use sp1
            return sp1 != -1 ? insertNewline(str, sp1) : str;
        } else {
            //choose the closest to center
            int index = half - sp2 < sp1 - half ? sp2 : sp1;
            return insertNewline(str, index);
        }
    }

    /**
     * Replaces the single char at index with a newline; callers pass the index of a space, so no
     * text is lost.
     */
    private static String insertNewline(String str, int index) {
        return str.substring(0, index) + "\n" + str.substring(index + 1);
    }

    // Smart encryption
    public static String encryptString(String in_str) {
        // Uses CloudStorage.encode when UserCredentials.isNonAlphanumericLogin accepts the input,
        // else encodeLetters; empty input is returned as it is.
        return AppLog.isEmpty(in_str) ? in_str : (UserCredentials.isNonAlphanumericLogin(in_str) ? CloudStorage.encode(in_str) : encodeLetters(in_str));
    }

    public static String encodeLetters(String in_str) {
        final String enc_str = "";
        if (AppLog.isEmpty(in_str)) {
            return (in_str);
        }
        // Inputs over 63 chars are logged and returned unchanged.
        if (in_str.length() > 63) {
            AppLog.logAlert("encrypt: too long string");
            return (in_str);
        }

        StringBuffer result = new StringBuffer();

        for (int i = 0; i < in_str.length(); ++i) {
            // Each char is XORed with the enc_str char at the same index, then taken modulo 26
            // onto 'a'-'z': an XOR value of 100 gives 100 % 26 = 22, the letter 'w'. Output length
            // equals input length.
            char carr = (char) (in_str.charAt(i) ^ enc_str.charAt(i));
            char uca = (char) (carr % 26 + 'a');
            result.append(uca);
        }
        return (result.toString());
    }


    /**
     * XORs each byte with the key byte at i modulo the key length, cycling the key: with a 3-byte
     * key, byte 4 uses key byte 1. A new array is returned and buf is left as it was; running it
     * again with the same key restores the input.
     */
    private static byte[] xorBytes(byte[] buf, byte[] password) {
        byte[] buffer = new byte[buf.length];
        for (int i = 0; i < buf.length; i++) {
            int a = buf[i];
            int b = password[i % password.length];
            int c = (a ^ b) & 255;
            buffer[i] = (byte) c;
        }
        return buffer;
    }

    public static byte[] obfuscateBytes(byte[] buf) {
        final String xorData = "";
        // Key bytes come from xorData in the platform default charset.
        return xorBytes(buf, xorData.getBytes());
    }

    public static String replaceEncrypted(String in, String key) {
        if (AppLog.isEmpty(in) || AppLog.isEmpty(key)) {
            return in;
        }
        // String.replace matches key as plain text, not as a regex, and replaces every occurrence.
        return in.replace(key, CloudStorage.encode(key));
    }

    /**
     * Null msg or a missing NetworkIdentity instance gives null. The message goes to
     * XorCodec.encodeKeyed with the session key's bytes, and the result is returned as hex, the
     * form decryptWithMac reads.
     */
    public static String encryptWithMac(String msg) {
        if (msg == null) {
            return null;
        }

        NetworkIdentity baseDeviceInfo = NetworkIdentity.getInstance();
        if (baseDeviceInfo == null) {
            AppLog.logAlert("KsmaCrypt.encryptWithMac failed due BaseDeviceInfo is null");
            return null;
        }
        String token = baseDeviceInfo.getSessionKey();

        byte[] bytes = XorCodec.encodeKeyed(msg.intern(), token.getBytes());

        return XorCodec.bytesToHex(bytes);
    }

    /**
     * Reverses encryptWithMac: hex to bytes, then XorCodec.decodeKeyed under the current session
     * key. It returns null for null input, a missing NetworkIdentity, or when hexToBytes gives
     * null.
     */
    public static String decryptWithMac(String msg) {
        if (msg == null) {
            return null;
        }

        String retval = null;

        byte[] bytes = XorCodec.hexToBytes(msg);

        NetworkIdentity baseDeviceInfo = NetworkIdentity.getInstance();
        if (baseDeviceInfo == null) {
            AppLog.logAlert("KsmaCrypt.decryptWithMac failed due BaseDeviceInfo is null");
            return null;
        }

        String token = baseDeviceInfo.getSessionKey();

        if (bytes != null) {
            retval = XorCodec.decodeKeyed(bytes, token.getBytes());
        }

        return retval;
    }

    /** Removes new lines
     */
    public static String stripNewlines(final String data) {
        // Empty input gives "" rather than null; otherwise every "\n" is removed.
        return (AppLog.isNotEmpty(data)) ? data.replace("", "").replace("\n", "") : "";
    }

    /**
     * Splits line on commas and each piece on "|", and reports whether any piece has a second
     * field containing the marker text.
     */
    public static boolean hasPipeField(String line) {
        String comps[] = line.split(",");
        for (String comp : comps) {
            String sub[] = comp.split("\\|");
            if (sub.length > 1 && sub[1].contains(""))
                return true;
        }
        return false;
    }

    /**
     * Returns the text before the first "|" of the first string hasPipeField accepts, or null for
     * an empty list or when no string matches.
     */
    public static String findFirstField(final List<String> strings) {
        if (AppLog.isEmpty(strings))
            return null;

        for (String str : strings) {
            if (hasPipeField(str)) {
                String sub[] = str.split("\\|");
                return (sub.length > 0) ? sub[0] : null;
            }
        }
        return null;
    }

    /**
     * Replaces every 0x1B followed by four hex digits with the encoded character.
     * Strings starting with '#' are returned unchanged.
     */
    public static String decodeEscapedChars(String input) {
        // Each 0x1B plus four hex digits becomes one char: ESC then "00E9" gives 0xE9, 'é'. Each
        // input char gives at most one output char, so j never passes len. A null input throws;
        // unescape guards it.
        char[] str = input.toCharArray();
        if (str.length > 0 && str[0] == '#') {
            return input;
        }
        int len = str.length;
        char[] ret = new char[len*2];
        int i = 0;
        int j = 0;
        for ( ; i < len; ++i, ++j) {
            if (str[i] == 0x1B) {
                //  hex 1B
                int val = 0;
                for (int k = 0; k < 4; ++k) {
                    ++i;
                    // Reading past the end gives '\0', which falls to default, so a cut-off escape
                    // logs an alert and the whole input comes back undecoded.
                    switch (i < len ? str[i] : '\0') {
                        case '0': case '1': case '2': case '3': case '4':
                        case '5': case '6': case '7': case '8': case '9':
                            val = (val << 4) + (str[i] - '0');
                            break;
                        case 'A': case 'B': case 'C':
                        case 'D': case 'E': case 'F':
                            val = (val << 4) + 10 + (str[i] - 'A');
                            break;
                        case 'a': case 'b': case 'c':
                        case 'd': case 'e': case 'f':
                            val = (val << 4) + 10 + (str[i] - 'a');
                            break;
                        default:
                            AppLog.logAlert("Malformed 0x1Bxxxx encoding:" + input);
                            return input;
                    }
                }
                ret[j] = (char)val;
            } else {
                ret[j] = str[i];
            }
        }

        return new String(ret, 0, j);
    }

    /**
     * Convert non-ASCII symbols to HEX
     */
    public static String escapeUnicode(String s) {
        // Each char at or above 128 becomes four lower-case hex digits: OR with 0x10000 pads to
        // five digits and substring(1) drops the leading 1, so 'é' (0xE9) gives "00e9". A
        // surrogate pair becomes two such groups.
        boolean changed = false;
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= 128) {
                res.append("" + Integer.toHexString(ch | 0x10000).substring( 1 ));
                changed = true;
            } else {
                res.append(ch);
            }
        }
        // The original instance is returned when nothing was escaped.
        if (changed) {
            return res.toString();
        }
        return s;
    }

    /**
     * Returns true if the string contains non-ASCII or control characters
     */
    public static boolean hasNonPrintable(String str) {
        if (AppLog.isEmpty(str)) {
            return false;
        }

        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            // Flags codes 0-31 and 128 up; 127 is not flagged.
            if (ch >= 128 || ch <= 31) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove all non numeric symbols from the string
     *
     * @param text - text to be stripped from alphabetical symbols
     * @return numbers-only string
     */
    public static String stripNonNumeric(String text) {
        // Keeps digits, dots and commas, so "$1,234.50 USD" gives "1,234.50"; text must not be
        // null.
        return text.replaceAll("[^0-9.,]", "");
    }

    static {
        symbolReplacements = new Hashtable();
        symbolReplacements.put(TextTemplates.get(TextTemplates.SYMBOL_FIRST), TextTemplates.get(TextTemplates.SYMBOL_SECOND));
        // Both directions are stored so applyReplacements can turn either symbol into the other.
        symbolReplacements.put(TextTemplates.get(TextTemplates.SYMBOL_SECOND), TextTemplates.get(TextTemplates.SYMBOL_FIRST));
        DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        maskedWords = new String[]{"", "", "mobile"
                , "northwind", "traders"
        };
    }

    public static String unescape(String input) {
        return input == null ? null : decodeEscapedChars(input);
    }

    /**
     * Delegates to AppLog, so equality and emptiness follow AppLog's rules.
     */
    public static boolean areEqual(String a, String b) {
        return AppLog.isEqual(a, b);
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return AppLog.isNotEmpty(cs);
    }
}
