/*
 * Keeps AdImage objects in a Hashtable keyed by image name, together with the width and height
 * that PairedAdBrowser.buildUrl turns into a size path.
 */
package ad.images;

import app.core.AppLog;

import java.util.Hashtable;

public class AdImageCache
{
  private Hashtable images;
  private int width;
  private int height;

  public AdImageCache(int width, int height)
  {
    this.images = new Hashtable();
    this.width = width;
    this.height = height;
  }

  public int getWidth()
  {
    return this.width;
  }

  public int getHeight() {
    return this.height;
  }

  public void setEnabled(boolean enabled)
  {
  }

  public boolean contains(String name) {
    return this.images.containsKey(name);
  }

  public AdImage get(String name) {
    return (AdImage)this.images.get(name);
  }

  public boolean add(AdImage image) {
    if (image.isValid()) {
      // A later image with the same name replaces the earlier one, and Hashtable rejects a null
      // name with NullPointerException.
      this.images.put(image.getName(), image);
      return true;
    }
    AppLog.logAlert("Image was ignored" + image.toString());
    return false;
  }
}
