/*
 * Describes screen resolutions as width, height and label, with preset sizes and lookups that pick
 * the preset best suited to a device. findBestSize returns an exact width and height match if the
 * list has one, otherwise its chosen same-orientation preset, otherwise the given default;
 * findLabel returns that choice's label. isAspectMismatch compares the proportions of two sizes
 * within a 15 percent tolerance.
 */
package ad.images;

public class ScreenSize
{
  public static final ScreenSize SIZE_240X320 = new ScreenSize(240, 320, "240x320");

  public static final ScreenSize SIZE_320X240 = new ScreenSize(320, 240, "320x240");

  public static final ScreenSize SIZE_360X480 = new ScreenSize(360, 480, "360x480");

  public static final ScreenSize SIZE_480X360 = new ScreenSize(480, 360, "480x360");

  public static final ScreenSize SIZE_360X640 = new ScreenSize(360, 640, "360x640");

  public static final ScreenSize SIZE_640X360 = new ScreenSize(640, 360, "640x360");

  public static final ScreenSize SIZE_480X320 = new ScreenSize(480, 320, "480x320");

  public static final ScreenSize SIZE_320X480 = new ScreenSize(320, 480, "320x480");

  public static final ScreenSize SIZE_480X640 = new ScreenSize(480, 640, "480x640");

  public static final ScreenSize SIZE_640X480 = new ScreenSize(640, 480, "640x480");

  public static final ScreenSize SIZE_480X800 = new ScreenSize(480, 800, "480x800");

  public static final ScreenSize SIZE_800X480 = new ScreenSize(800, 480, "800x480");

  public static final ScreenSize SIZE_480X854 = new ScreenSize(480, 800, "480x854");

  public static final ScreenSize SIZE_854X480 = new ScreenSize(800, 480, "854x480");

  public static final ScreenSize SIZE_240X400 = new ScreenSize(240, 400, "240x400");

  public static final ScreenSize SIZE_400X240 = new ScreenSize(400, 240, "400x240");

  public static final ScreenSize SIZE_600X1024 = new ScreenSize(600, 1024, "600x1024");

  public static final ScreenSize SIZE_1024X600 = new ScreenSize(1024, 600, "1024x600");

  public static final ScreenSize SIZE_1280X720 = new ScreenSize(1280, 720, "1280x720");

  public static final ScreenSize SIZE_1920X1080 = new ScreenSize(1920, 1080, "1920x1080");
  /**
   * findBestSize only ever moves to a larger compatible size, so the order of these arrays affects
   * which preset it returns.
   */
  public static final ScreenSize[] ALL_SIZES = { SIZE_320X240, SIZE_240X320, SIZE_400X240, SIZE_240X400, SIZE_360X480, SIZE_480X360, SIZE_360X640, SIZE_640X360, SIZE_320X480, SIZE_480X320, SIZE_480X640, SIZE_640X480, SIZE_480X800, SIZE_800X480, SIZE_480X854, SIZE_854X480, SIZE_600X1024, SIZE_1024X600 };
  public static final ScreenSize[] STANDARD_SIZES = { SIZE_320X240, SIZE_640X480, SIZE_800X480, SIZE_1280X720 };
  private final int width;
  private final int height;
  private final String label;

  public int getWidth()
  {
    return this.width;
  }

  public int getHeight()
  {
    return this.height;
  }

  public String getLabel() {
    return this.label;
  }

  public ScreenSize(int w, int h, String l)
  {
    this.width = w;
    this.height = h;
    this.label = l;
  }

  public boolean isPortrait() {
    // A square size counts as portrait.
    return this.width <= this.height;
  }

  public int getLongerSide() {
    return isPortrait() ? 
      this.height : this.width;
  }

  public boolean matchesExactly(ScreenSize s) {
    return (s.getWidth() == this.width) && (s.getHeight() == this.height);
  }

  public boolean isCompatibleWith(ScreenSize s) {
    // Same orientation by isPortrait, with two squares also accepted.
    return (s.isPortrait() == isPortrait()) || (
      (s.getWidth() == s.getHeight()) && (this.width == this.height));
  }

  public static String findLabel(int width, int height, ScreenSize[] sizes, ScreenSize defaultSize)
  {
    return findBestSize(width, height, sizes, defaultSize).getLabel();
  }

  public static ScreenSize findBestSize(int width, int height, ScreenSize[] sizes, ScreenSize defaultSize)
  {
    ScreenSize c = new ScreenSize(width, height, "");
    ScreenSize best = null;
    for (int i = 0; i < sizes.length; i++) {
      ScreenSize s = sizes[i];
      // An exact match wins at once, even over a compatible size picked earlier.
      if (s.matchesExactly(c))
        return s;
      if (s.isCompatibleWith(c))
      {
        // Replaces best with a larger size only while best's longer side does not exceed the
        // request's. With STANDARD_SIZES and 700x400, 320x240 is taken first and 640x480 replaces
        // it (320 <= 700). 800x480 then replaces that (640 <= 700), and 1280x720 is rejected
        // because 800 > 700, so 800x480 is returned.
        if ((best == null) || ((s.getLongerSide() > best.getLongerSide()) && (best.getLongerSide() <= c.getLongerSide())))
          best = s;
      }
    }
    // With no compatible size, the caller's default is returned as given.
    return best == null ? 
      defaultSize : 
      best;
  }

  public static boolean isAspectMismatch(int w1, int h1, int w2, int h2)
  {
    // Both ratios are equal when the two sizes have the same proportions: 640x480 against 320x240
    // gives 2 and 2.
    float r1 = (float) h1 / h2;
    float r2 = (float) w1 / w2;

    return isRatioMismatch(r1, r2);
  }

  public static boolean isRatioMismatch(float r1, float r2)
  {
    final double TOLERANCE = 0.15D;
    double ratius = r1 / r2;
    // The quotient must lie between 1/1.15, about 0.870, and 1.15; 480x800 against 480x854 gives
    // about 0.937, which is no mismatch.
    return (ratius > 1.0D + TOLERANCE) || (ratius < 1.0D / (1.0D + TOLERANCE));
  }
}
