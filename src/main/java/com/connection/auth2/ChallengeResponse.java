/*
 * Parses the server's answer to a password challenge from a byte array. Status starts at 1, so
 * isSuccess stays false until parseMessage reads a zero status from the payload.
 */
package com.connection.auth2;

public class ChallengeResponse extends PayloadHeader {

  private int status;

  public ChallengeResponse() {
    super(2, 0);
    status = 1;
  }

  public boolean isSuccess() {
    return status == 0;
  }

  public boolean parseMessage(int messageSize, byte[] bytes, int offset) {
    byte[] b = new byte[4];
    int headerAndDataSize = 8;
    boolean success = true;
    // Rejects null input, a negative offset, or fewer than 32 bytes from offset, the fixed part
    // read below.
    if (bytes == null || offset < 0 || bytes.length < headerAndDataSize || bytes.length - 32 < offset) {
      return false;
    }
    System.arraycopy(bytes, offset + 4, b, 0, 4);
    int dataLen = ByteUtils.bytesToInt(b);
    // If the declared data length at offset+4 plus the 8-byte header exceeds messageSize, the
    // result is only marked false; reading continues, so status is still stored.
    if (messageSize < headerAndDataSize + dataLen) {
      success = false;
    }
    System.arraycopy(bytes, offset + 16, b, 0, 4);
    status = ByteUtils.bytesToInt(b);
    System.arraycopy(bytes, offset + 20, b, 0, 4);
    ByteUtils.bytesToInt(b);
    System.arraycopy(bytes, offset + 24, b, 0, 4);
    ByteUtils.bytesToInt(b);
    System.arraycopy(bytes, offset + 28, b, 0, 4);
    int tokenSize = ByteUtils.bytesToInt(b);
    // The token tail is read only when the array ends exactly after it, e.g. offset 8 and
    // tokenSize 10 need 50 bytes; otherwise the current success value is returned.
    if (bytes.length != tokenSize + 32 + offset) {
      return success;
    }
    byte[] tokens = new byte[tokenSize];
    System.arraycopy(bytes, offset + 32, tokens, 0, tokenSize);
    new PaddedBytes(tokens);


    return success;

  }
}
