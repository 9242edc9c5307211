/*
 * Holds one image's name, raw bytes, MIME type and a millisecond timestamp. getDateText formats
 * that timestamp with CalendarFormat.HTTP_DATE, and PairedAdBrowser passes the result as the
 * last-modified value when it requests the same image again.
 */
package ad.images;

import chart.CalendarFormat;

import java.util.Date;

public class AdImage
{
  private String name;
  private String mimeType;
  private long timestamp;
  private byte[] data;

  public byte[] getData()
  {
    return this.data;
  }

  public String getName() {
    return this.name;
  }

  public String getMimeType() {
    return this.mimeType;
  }

  public AdImage(String name, byte[] data, String mimeType, long timestamp) {
    this.name = name;
    this.data = data;
    this.mimeType = mimeType;
    this.timestamp = timestamp;
  }

  public String getDateText() {
    return CalendarFormat.HTTP_DATE.format(new Date(this.timestamp));
  }

  public String toString() {
    return new StringBuffer("AdImage:").append(this.name).append(" mime=").append(this.mimeType).toString();
  }

  public boolean isValid() {
    return true;
  }
}
