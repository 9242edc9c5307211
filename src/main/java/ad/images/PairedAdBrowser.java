/*
 * Downloads a fixed list of named images on a background DumpableThread into a primary
 * AdImageCache and, when one is given, a secondary one. update starts the thread. The thread waits
 * initialDelay, then for each name fetches the primary copy, waits interval and fetches the
 * secondary copy, runs the caller's callback when the fetches succeeded, and waits interval before
 * the next name. Subclasses supply the size path, the request itself, image construction, the
 * lookup cache and a completion hook. update, stop and the thread's finally block share the
 * updating flag and the updateThread field.
 */
package ad.images;

import app.core.AdProperties;
import app.core.AppLog;
import app.core.AsyncLogger;
import app.core.EnabledFlag;
import app.core.ObjectList;

import com.connection.thread.DumpableThread;

import java.util.Date;

public abstract class PairedAdBrowser
{
  protected static String imagePath = "itws/";
  private static String secureBaseUrl = "https://www.broker.example/";
  private static String baseUrl = "http://www.broker.example/";
  private static long threadCounter = 0L;
  private CacheAccessor imageCache;
  private String name;
  private String clientKey;
  private String[] imageNames;
  private long initialDelay;
  private long interval;
  private boolean updating;
  private DumpableThread updateThread;
  private AdImageCache primaryImages;
  private AdImageCache secondaryImages;

  protected PairedAdBrowser(String name, String clientKey, String[] imageNames, long initialDelay, long interval, AdImageCache primaryImages, AdImageCache secondaryImages)
  {
    this.name = name;
    this.clientKey = clientKey;
    this.imageNames = imageNames;
    this.initialDelay = initialDelay;
    this.interval = interval;
    this.primaryImages = primaryImages;
    this.secondaryImages = secondaryImages;
    this.imageCache = new CacheAccessor();
    // The accessor's constructor takes no owner, so it must be set here before hasCachedImage or
    // getCachedImages use it.
    this.imageCache.owner = this;
  }

  protected AdImageCache getPrimaryImages()
  {
    return this.primaryImages;
  }

  protected AdImageCache getSecondaryImages() {
    return this.secondaryImages;
  }

  public boolean isUpdating() {
    return this.updating;
  }

  /**
   * Returns true at the first name found, and false for an empty imageNames array.
   */
  public boolean hasCachedImage() {
    for (int i = 0; i < this.imageNames.length; i++) {
      if (this.imageCache.contains(this.imageNames[i])) {
        return true;
      }
    }

    return false;
  }

  public ObjectList getCachedImages() {
    ObjectList ret = new ObjectList();
    for (int i = 0; i < this.imageNames.length; i++) {
      if (this.imageCache.contains(this.imageNames[i])) {
        ret.add(this.imageCache.get(this.imageNames[i]));
      }
    }
    return ret;
  }

  /**
   * Ignored while updating is true; it is set here and cleared by stop() or when the update thread
   * finishes, so only one thread runs at a time.
   */
  public void update(Runnable callback)
  {
    if (this.updating) {
      return;
    }
    this.updating = true;

    this.updateThread = new DumpableThread(new StringBuffer().append("PairedAdBrowser-").append(this.name).append("-").append(threadCounter++).toString())
    {
      @Override
      public void execute() {
        try {
          Thread.sleep(PairedAdBrowser.this.initialDelay);
          // Each flag turns true once any add into its cache succeeds during this pass, and it is
          // applied to that cache only after the loop.
          EnabledFlag primaryEnabledFlag = new EnabledFlag();
          EnabledFlag secondaryEnabledFlag = new EnabledFlag();
          int i = 0;

          while ((i < PairedAdBrowser.this.imageNames.length) && (isRunning())) {
            String imageName = PairedAdBrowser.this.imageNames[i];
            boolean actuallyUpdated = PairedAdBrowser.this.downloadImage(imageName, PairedAdBrowser.this.primaryImages, primaryEnabledFlag);

            if (PairedAdBrowser.this.secondaryImages != null) {
              Thread.sleep(PairedAdBrowser.this.interval);
              // The &= does not short-circuit, so the secondary fetch runs even when the primary
              // one failed; the callback fires only if both returned true.
              actuallyUpdated &= PairedAdBrowser.this.downloadImage(imageName, PairedAdBrowser.this.secondaryImages, secondaryEnabledFlag);
            }

            if (actuallyUpdated) {
              callback.run();
            }

            i++;
            // No sleep follows the last name, so three names with a secondary cache sleep
            // initialDelay plus five intervals in all.
            if (i < PairedAdBrowser.this.imageNames.length) {
              Thread.sleep(PairedAdBrowser.this.interval);
            }
          }
          // Enabled states are pushed only if isRunning() is still true after the loop.
          if (isRunning()) {
            PairedAdBrowser.this.primaryImages.setEnabled(primaryEnabledFlag.isEnabled());
          }

          if (isRunning() && (PairedAdBrowser.this.secondaryImages != null)) {
            PairedAdBrowser.this.secondaryImages.setEnabled(secondaryEnabledFlag.isEnabled());
          }
        }
        catch (InterruptedException e)
        {
          String msg = "PairedAdBrowser update was interrupted";
          AppLog.info(msg);
          if (AsyncLogger.getInstance() == null)
            System.out.println(msg);
        }
        catch (Exception ex)
        {
          String msg = new StringBuffer().append("Uncaught exception while updating images: ").append(ex.getMessage()).toString();
          AppLog.info(msg);
          if (AsyncLogger.getInstance() == null)
            System.out.println(msg);
        }
        finally
        {
          // stop() clears updating without waiting, so update() may already have installed a newer
          // thread; the identity check keeps this older thread from clearing that thread's state.
          if (PairedAdBrowser.this.updateThread == this) {
            PairedAdBrowser.this.updating = false;
            PairedAdBrowser.this.updateThread = null;
          }
          // Runs on every exit path, including interruption and errors, and on this background
          // thread.
          PairedAdBrowser.this.onUpdateFinished();
        }
      }
    };
    this.updateThread.start(); }

  /**
   * Sends the cached copy's date text to requestImage as the last-modified value, or null when
   * nothing is cached under name. Returns true only if the callback ran with non-null data before
   * requestImage returned; a later callback or one without data yields false.
   */
  private boolean downloadImage(final String name, final AdImageCache cache, final EnabledFlag flag) {
    AdImage oldImage = cache.get(name);
    String oldDate = oldImage == null ? 
      null : 
      oldImage.getDateText();
    final EnabledFlag done = new EnabledFlag();

    requestImage(oldDate, buildUrl(name, cache), new ImageCallback() {
      @Override
      public void onImageLoaded(byte[] data, String mimeType, String lastModificationDate) {
        if (data != null) {
          AdImage newImage = PairedAdBrowser.this.createAdImage(name, data, mimeType, new Date().getTime());
          // cache.add is evaluated first, so the image is stored even when flag is already true;
          // once true, the flag never goes back to false.
          flag.setEnabled(cache.add(newImage) || flag.isEnabled());
          done.setEnabled(true);
        }
      }
    });
    return done.isEnabled();
  }

  /**
   * Development builds use the plain http base URL and all others use the https one.
   */
  private static String getBaseUrl() {
    return AdProperties.getInstance().isDevelopmentVersion() ? 
      baseUrl : 
      secureBaseUrl;
  }

  protected String buildUrl(String imageName, AdImageCache imageCache) {
    // Concatenates base URL, encoded client key, the subclass size path, '/' and imageName;
    // nothing separates key and size path unless getSizePath supplies it.
    return new StringBuffer().append(getBaseUrl()).append(AppLog.encodeKey(this.clientKey)).append(getSizePath(imageCache.getWidth(), imageCache.getHeight())).append('/').append(imageName).toString();
  }

  protected abstract AdImage createAdImage(String name, byte[] data, String mimeType, long timestamp);

  protected abstract String getSizePath(int width, int height);

  /**
   * A fetch counts as an update only if the callback is invoked before this method returns.
   */
  protected abstract void requestImage(String lastModified, String url, ImageCallback callback);

  public void stop()
  {
    // Read once into a local so that the thread's finally block nulling the field cannot race the
    // null check.
    DumpableThread thread = this.updateThread;
    if (thread != null)
      thread.interrupt();
    // updateThread stays set, so the interrupted thread's identity check still clears it if no new
    // update started meanwhile.
    this.updating = false;
  }

  protected abstract AdImageCache getImageCache();

  protected abstract void onUpdateFinished();

  public static abstract interface ImageCallback
  {
    public abstract void onImageLoaded(byte[] data, String mimeType, String lastModificationDate);
  }

  private class CacheAccessor
  {
    PairedAdBrowser owner;

    private CacheAccessor()
    {
    }

    public boolean contains(String name) {
      return this.owner.primaryImages.contains(name);
    }

    public AdImage get(String name) {
      return this.owner.getImageCache().get(name);
    }
  }
}
