/*
 * Packs and unpacks RGB and ARGB colour ints, and defines named colour constants. One static flag,
 * read from AppServices.enabled when the class loads, decides whether rgb, parseHex, the
 * Color2(int) constructor and brighten set or read an alpha byte. Every constant is computed from
 * that flag at load time. Instances exist only to hold unpacked channels for brighten.
 */
package app.color;

import app.core.AppServices;

public class Color2 {

   protected static Color2 instance;

   /**
    * Read once during class initialisation, so every constant below is fixed by the value
    * AppServices.enabled had then; later changes to it are not seen here.
    */
   private static final boolean useAlpha = AppServices.enabled;

   public static final int TRANSPARENT = argb(0, 0, 0, 0);
   public static final int WHITE = rgb(255, 255, 255);
   public static final int RED = rgb(255, 0, 0);
   public static final int GREEN = rgb(0, 255, 0);
   public static final int BLUE = rgb(0, 0, 255);
   /**
    * Without alpha, BLACK is plain 0, which is the same value as TRANSPARENT.
    */
   public static final int BLACK = useAlpha ? Color2.withAlpha(255, 0) : 0;
   public static final int DARK_RED = rgb(153, 0, 26);
   public static final int GRAY = useAlpha ? Color2.withAlpha(255, 0x808080) : 0x808080;
   public static final int LIGHT_GRAY = rgb(232, 232, 232);
   public static final int MEDIUM_GRAY = useAlpha ? withAlpha(255, 0xb3b3b3) : 0xb3b3b3;
   public static final int YELLOW = useAlpha ? withAlpha(255, 0xffff00) : 0xffff00;
   public static final int DARK_BLUE = useAlpha ? withAlpha(255, 0x00008B) : 0x00008B;
   public static final int DARK_GRAY = useAlpha ? withAlpha(255, 0x404040) : 0x404040;
   public static final int ORANGE = rgb(255, 113, 0);
   /**
    * Without alpha, subtracting 0x1000000 from a 24-bit value wraps to a negative int whose top
    * byte is 0xff. For example 0x66A6EE - 0x1000000 has the bits 0xFF66A6EE, the same value
    * withAlpha(255, 0x66A6EE) gives.
    */
   public static final int GREEN_SHADE = useAlpha ? withAlpha(255, 0x66A6EE) : 0x66A6EE - 0x1000000;
   public static final int LIGHT_RED = useAlpha ? withAlpha(255, 0xE1EDFD) : 0xE1EDFD - 0x1000000;
   /**
    * The literal 0xff000000 is already a negative int, so this constant is opaque black in both
    * branches, unlike BLACK.
    */
   public static final int OPAQUE_BLACK = useAlpha ? withAlpha(255, 0) : 0xff000000;
   public static final int NAVY = useAlpha ? withAlpha(255, 0x313131) : 0x313131 - 0x1000000;

   private int red = 0;
   private int green = 0;
   private int blue = 0;
   private int alpha = 0xff;

   public static void initialize() {
      instance = new Color2();
   }

   public Color2() {
   }

   /**
    * Alpha is taken from the top byte only when the flag is set; otherwise it keeps its 0xff
    * default.
    */
   public Color2(int color) {
      if (useAlpha) {
         alpha = (color >> 24) & 0xff;
      }
      red = (color >> 16) & 0xff;
      green = (color >> 8) & 0xff;
      blue = (color) & 0xff;
   }

   public static int parseHex(String hex) {
      if (hex.startsWith("#")) {
         hex = hex.substring(1);
      }
      int rv = Integer.parseInt(hex, 16);
      if (useAlpha)
         rv = withAlpha(255, rv);
      return rv;
   }

   /**
    * With the flag set, rgb(255, 0, 0) gives 0xFFFF0000; without it, 0x00FF0000. Channels are not
    * masked, so a value above 255 spills into the next channel.
    */
   public static int rgb(int red, int green, int blue) {
      return packRgb(red, green, blue, useAlpha);
   }

   /**
    * The given alpha is always used, whatever the flag, because packRgb is called with alpha
    * false.
    */
   public static int argb(int alpha, int red, int green, int blue) {
      return (alpha << 24) | packRgb(red, green, blue, false);
   }

   public static int brightenArgb(int rgb, double k) {
      return new Color2(rgb).brighten(k);
   }

   /**
    * Adds one offset, the largest channel times k, to every channel and caps each at 255. An
    * all-zero colour uses 255 as its base. For example (100, 50, 0) with k = 0.2 gives diff 20 and
    * (120, 70, 20). The instance's channels are overwritten.
    */
   public int brighten(double k) {
      double max = Math.max(blue, Math.max(red, green));
      if (max == 0) {
         max = 255;
      }

      int diff = (int)(max * k);
      red = Math.min(red + diff, 255);
      green = Math.min(green + diff, 255);
      blue = Math.min(blue + diff, 255);
      return useAlpha ? Color2.argb(alpha, red, green, blue) : 
         rgb(red, green, blue);
   }

   /**
    * Only the low 24 bits of the input affect the result, because subtracting the top byte cannot
    * borrow into them. For example 0x102030 becomes 0xFFEFDFCF, and the result is always opaque.
    */
   public static int invert(int rgb) {
      return 0xff000000 | (0x00ffffff - rgb);
   }

   /**
    * The top byte of rgb is discarded and replaced by alpha.
    */
   public static int withAlpha(int alpha, int rgb) {
      return (alpha << 24) | (rgb & 0x00ffffff);
   }

   private static int packRgb(int red, int green, int blue, boolean alpha) {
      int rgb = (red << 16) | (green << 8) | (blue);
      return alpha ? rgb | 0xff000000 : rgb;
   }
}
