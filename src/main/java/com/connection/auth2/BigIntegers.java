/*
 * Converts big numbers to and from byte arrays and strings. It strips the leading zero bytes of
 * two's-complement encodings, encrypts a value's magnitude through SessionCoding, parses text
 * while logging failures, and pads arrays with zero words.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigNum;
import java.util.Random;

public class BigIntegers {
  public static final Random RND = new Random();

  public static byte[] stripLeadingZeros(byte[] a) {
    // Arrays shorter than two bytes or not starting with zero come back as the same instance;
    // otherwise a copy from the first nonzero byte is made, so {0,0,5} gives {5} and {0,0} gives
    // an empty array.
    if (a.length < 2 || a[0] != 0x0)
      return a;

    int len = a.length;
    int index = 1;
    while (index < len && a[index] == 0x0)
      index++;

    byte[] sub = new byte[len - index];
    System.arraycopy(a, index, sub, 0, sub.length);

    return sub;
  }

  public static BigNum encryptWithSession(byte[] sessionBytes, BigNum B) throws SessionCoding.CodingException {
    byte[] bts = stripLeadingZeros(B.toByteArray());
    // Signum 1 makes the encoded bytes read as a positive magnitude even when their top bit is
    // set.
    return new BigNum(1, SessionCoding.encode(sessionBytes, bts));
  }

  /**
   * The magnitude without the sign byte that toByteArray may add.
   */
  public static byte[] toUnsignedBytes(java.math.BigInteger value) {
    return stripLeadingZeros(value.toByteArray());
  }

  public static BigNum decodeBigInteger(String s, int radix, String emptyMessage) {
    // Stays null on a parse failure; the given message is logged unless it is empty, in which case
    // a default naming the input is used.
    BigNum out = null;
    try {
      out = new BigNum(s, radix);
    } catch (Exception e) {
      AppLog.logError(BaseUtils.isEmptySequence( emptyMessage ) ? "Failed to decode BigInteger String:" + String.valueOf(s) : emptyMessage);
    }

    return out;
  }


  public static byte[] prependWord(byte[] bytes) {
    return prependZeroBytes(bytes, 1);
  }

  public static byte[] prependZeroBytes(byte[] bytes, int numWords) {
    // Each word is four zero bytes placed before the data, so three bytes with one word become
    // seven, with the data starting at offset 4.
    byte[] result = new byte[bytes.length + (numWords * 4)];
    System.arraycopy(bytes, 0, result, numWords * 4, bytes.length);
    return result;
  }

}
