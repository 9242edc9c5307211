/*
 * Pairs raw token bytes with their source, native API or fallback. The factories choose the
 * source, and the private one-argument constructor defaults to NATIVE_API. The array is stored and
 * returned as given, not copied.
 */
package com.connection.auth2;

import java.util.Arrays;

public class TokenData {

  private final byte[] bytes;
  private final TokenSource source;

  public byte[] getBytes() {
    return bytes;
  }

  public TokenSource getSource() {
    return source;
  }

  public boolean isNativeApi() {
    return source == TokenSource.NATIVE_API;
  }

  public boolean isFallback() {
    return source == TokenSource.FALLBACK;
  }

  private TokenData(byte[] bytes) {
    this(bytes, TokenSource.NATIVE_API);
  }

  public TokenData(byte[] bytes, TokenSource source) {
    this.bytes = bytes;
    this.source = source;
  }

  public static TokenData ofNativeApi(byte[] bytes) {
    return new TokenData(bytes);
  }

  public static TokenData ofFallback(byte[] bytes) {
    return new TokenData(bytes, TokenSource.FALLBACK);
  }

  public static TokenData of(byte[] bytes, TokenSource source) {
    return new TokenData(bytes, source);
  }

  public String toString() {
    return source + ":" + Arrays.toString(bytes);
  }

  public enum TokenSource {
    NATIVE_API, FALLBACK
  }
}
