/*
 * Carries a byte array with a DataLocation tag; the constructor copies the caller's array, so
 * later changes to that array do not reach the stored copy.
 */
package com.connection.auth2;

public class ByteData {
  /**
   * Shared value with null data, which isEmpty treats the same as a zero-length array.
   */
  public static ByteData EMPTY = new ByteData(null, DataLocation.STORAGE);
  private final byte[] data;
  private final DataLocation location;

  public DataLocation getLocation() {
    return location;
  }

  public byte[] getData() {
    return data;
  }

  public ByteData(byte[] data, DataLocation location) {
    this.location = location;
    if (null != data) {
      this.data = new byte[data.length];
      System.arraycopy(data, 0, this.data, 0, this.data.length);
    } else {
      this.data = null;
    }
  }

  public boolean isEmpty() {
    return data == null || data.length == 0;
  }


  public String toString() {
    return "ByteData: len:" + (data == null ? "null" : data.length) + " enc:" + location;
  }


  public enum DataLocation {
    STORAGE, PC_READY
  }
}
