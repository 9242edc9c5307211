/*
 * Holds the display style of one feed row, derived from a Message2. rebuildStyle fills the spare
 * StyleBuilder from the message's fields (tooltip, label, icon, selection, position, size, colours
 * and two font lists) and then swaps it in as current, so every getter reads one complete style.
 * Colour strings are parsed through a Hashtable, keyed by the raw field text, that the owning
 * FeedState shares with all its cells. A null message resets the style to defaults.
 */
package app.feed;

import app.core.AppServices;
import app.core.ExpiryData;
import app.core.StringUtils;
import messages.Message2;
import messages.fields.MessageFields;

import java.util.Hashtable;

public class FeedCell {
   /**
    * Null means the cell has been cleared; rebuildStyle then resets the style instead of reading
    * fields.
    */
   private Message2 message;
   /**
    * Shared with FeedState and the other cells; maps a raw colour string to its parsed ColorPair.
    */
   private Hashtable colorCache;

   /**
    * current is what the getters read; pending is scratch space refilled on each rebuild, and the
    * two swap afterwards.
    */
   private StyleBuilder current;
   private StyleBuilder pending;

   /**
    * A parsed colour pair cached per colour string. first holds -1 when the entry was stored by
    * FeedState for a single colour.
    */
   protected static class ColorPair {
      private int first;
      private int second;

      public int getSecond() {
         return second;
      }

      public ColorPair(int first, int second) {
         this.first = first;
         this.second = second;
      }
   }

   /**
    * Mutable set of style values; -1 marks an unset position, size or maximum width.
    */
   private static class StyleBuilder {

      private int width = -1;
      private int height = -1;
      private int x = -1;
      private int y = -1;
      private int maxWidth = -1;
      /**
       * -16777216 is 0xFF000000, opaque black.
       */
      private int backgroundColor = -16777216;

      private ExpiryData hoverFont;
      private String styleName;
      private ExpiryData font;
      private String altText;
      private String tooltipText;
      private String labelText;
      private String iconPath;
      private boolean bold;

      ExpiryData getHoverFont() {
         return hoverFont;
      }

      String getStyleName() {
         return styleName;
      }

      ExpiryData getFont() {
         return font;
      }

      String getAltText() {
         return altText;
      }

      String getTooltipText() {
         return tooltipText;
      }

      String getLabelText() {
         return labelText;
      }

      String getIconPath() {
         return iconPath;
      }

      boolean isBold() {
         return bold;
      }

      int getWidth() {
         return width;
      }

      int getHeight() {
         return height;
      }

      int getX() {
         return x;
      }

      int getY() {
         return y;
      }

      int getMaxWidth() {
         return maxWidth;
      }

      int getBackgroundColor() {
         return backgroundColor;
      }

      void setHoverFont(ExpiryData hoverFont) {
         this.hoverFont = hoverFont;
      }

      void setStyleName(String styleName) {
         this.styleName = styleName;
      }

      void setFont(ExpiryData font) {
         this.font = font;
      }

      void setAltText(String altText) {
         this.altText = altText;
      }

      void setTooltipText(String tooltipText) {
         this.tooltipText = tooltipText;
      }

      void setLabelText(String labelText) {
         this.labelText = labelText;
      }

      void setIconPath(String iconPath) {
         this.iconPath = iconPath;
      }

      void setBold(boolean bold) {
         this.bold = bold;
      }

      void setWidth(int width) {
         this.width = width;
      }

      void setHeight(int height) {
         this.height = height;
      }

      void setX(int x) {
         this.x = x;
      }

      void setY(int y) {
         this.y = y;
      }

      void setMaxWidth(int maxWidth) {
         this.maxWidth = maxWidth;
      }

      void setBackgroundColor(int backgroundColor) {
         this.backgroundColor = backgroundColor;
      }

      /**
       * Restores the initial values, except that iconPath becomes "" rather than the null a new
       * builder starts with.
       */
      private void reset() {
         width = -1;
         height = -1;
         x = -1;
         y = -1;
         maxWidth = -1;
         backgroundColor = -16777216;
         hoverFont = null;
         styleName = null;
         font = null;
         altText = null;
         tooltipText = null;
         labelText = null;
         iconPath = "";
         bold = false;
      }
   }

   public FeedCell(Message2 message, Hashtable colorCache) {
      this.message = message;
      this.colorCache = colorCache;
      this.current = new StyleBuilder();
      this.pending = new StyleBuilder();
      rebuildStyle();
   }

   protected void setMessage(Message2 message) {
      this.message = message;
      rebuildStyle();
   }

   // Fills the spare builder and then swaps it with the current one.
   private void rebuildStyle() {
      // The non-null branch overwrites every field, so pending needs no reset there even though it
      // still holds an older style.
      if (message == null) {
         pending.reset();
      } else {
         pending.setTooltipText(MessageFields.TOOLTIP.getString(message));
         pending.setLabelText(MessageFields.LABEL.getString(message));
         pending.setIconPath(MessageFields.ICON.getString(message));
         // A missing SELECTED value counts as not bold.
         pending.setBold(MessageFields.SELECTED.getBoolean(message) == null ? false : MessageFields.SELECTED.getBoolean(message));
         // POSITION is an "x/y" pair of hex numbers; each missing half stays -1.
         int[] pair = resolvePair(MessageFields.POSITION, -1, -1);
         pending.setX(pair[0]);
         pending.setY(pair[1]);
         int[] dimensions = resolvePair(MessageFields.SIZE, -1, -1);
         pending.setWidth(dimensions[0]);
         pending.setHeight(dimensions[1]);
         // COLORS gives the background colour first; its second half is stored as the maximum
         // width.
         int[] colors = resolveColors(MessageFields.COLORS, -16777216, -1);
         pending.setBackgroundColor(colors[0]);
         pending.setMaxWidth(colors[1]);
         String fontString = MessageFields.FONT.getString(message);
         // The font text is split on ";". Each entry ending in "/P" is removed from the list, its
         // name without the suffix is recorded as alt text and added back, and i is decremented so
         // the entry that moved into slot i is checked too. For "A;B/P;C" the alt text becomes
         // "B"; with several such entries the last one processed wins.
         if (fontString != null) {
            pending.setFont(StringUtils.split(fontString, ";"));
            pending.setAltText((String) null);
            for (int i = 0; i < pending.getFont().size(); ++i) {
               String fontName = pending.getFont().stringAt(i);
               if (isPressedState(fontName)) {
                  pending.setAltText(fontName.substring(0, fontName.length() - 2));
                  pending.getFont().remove(fontName);
                  pending.getFont().add(pending.getAltText());
                  --i;
               }
            }
         } else {
            pending.setFont((ExpiryData) null);
            pending.setAltText((String) null);
         }
         // Same treatment for the hover font list, with the stripped name recorded as the style
         // name.
         String hoveString = MessageFields.HOVER_FONT.getString(message);
         if (hoveString != null) {
            pending.setHoverFont(StringUtils.split(hoveString, ";"));
            pending.setStyleName((String) null);
            for (int i = 0; i < pending.getHoverFont().size(); ++i) {
               String fontName = pending.getHoverFont().stringAt(i);
               if (isPressedState(fontName)) {
                  pending.setStyleName(fontName.substring(0, fontName.length() - 2));
                  pending.getHoverFont().remove(fontName);
                  pending.getHoverFont().add(pending.getStyleName());
                  --i;
               }
            }
         } else {
            pending.setHoverFont((ExpiryData) null);
            pending.setStyleName((String) null);
         }
      }
      // Swapping, rather than copying, makes the new style visible in one step and keeps the old
      // builder for the next rebuild.
      StyleBuilder tmp = current;
      current = pending;
      pending = tmp;
   }

   public int getX() {
      return current.getX();
   }

   public int getY() {
      return current.getY();
   }

   public int getWidth() {
      return current.getWidth();
   }

   public int getHeight() {
      return current.getHeight();
   }

   public int getMaxWidth() {
      return current.getMaxWidth();
   }

   public int getBackgroundColor() {
      return current.getBackgroundColor();
   }

   public String getLabelText() {
      return current.getLabelText();
   }

   public String getTooltipText() {
      return current.getTooltipText();
   }

   public String getIconPath() {
      return current.getIconPath();
   }

   public boolean isBold() {
      return current.isBold();
   }

   public ExpiryData getFont() {
      return current.getFont();
   }

   public ExpiryData getHoverFont() {
      return current.getHoverFont();
   }

   public String getAltText() {
      return current.getAltText();
   }

   public String getStyleName() {
      return current.getStyleName();
   }

   /**
    * The two-character suffix matched here is exactly what substring(0, length - 2) removes in
    * rebuildStyle.
    */
   private static boolean isPressedState(String str) {
      return str.endsWith("/P");
   }

   /**
    * Strips one leading '#', parses the rest as hex and, when AppServices.enabled is set, forces
    * the alpha byte to 0xff. For example "#FF0000" gives 0xFFFF0000 in that case. Text that is not
    * hex throws NumberFormatException.
    */
   protected static int parseColor(String str) {
      if (str.startsWith("#")) {
         str = str.substring(1);
      }
      int rv = Integer.parseInt(str, 16);
      if (AppServices.enabled)
         rv |= 0xff000000;
      return rv;
   }

   /**
    * Splits at the first '/': "a/b" gives [a, b], "b" gives [null, b], "a/" gives [a, null] and
    * null gives [null, null].
    */
   private static String[] splitColorPair(String str) {
      String[] colors = new String[2];
      if (str == null) {
         return colors;
      }
      int pos = str.indexOf('/');
      if (pos == -1) {
         colors[0] = null;
         colors[1] = str;
      } else {
         colors[0] = str.substring(0, pos);
         colors[1] = pos + 1 < str.length() ? str.substring(pos + 1) : null;
      }
      return colors;
   }

   /**
    * Each non-null half is parsed as hex, with an optional '#', and replaces its default. For
    * example "a/14" gives {10, 20}, and a value without '/' sets only the second number.
    */
   private int[] resolvePair(MessageFields.FieldValueFormatter formatter, int first, int second) {
      int[] rv = new int[] {
            first, second
      };
      String[] parts = splitColorPair(formatter.getString(message));
      for (int i = 0; i < 2; ++i) {
         if (parts[i] != null) {
            rv[i] = Integer.parseInt(parts[i].startsWith("#") ? parts[i].substring(1) : parts[i], 16);
         }
      }
      return rv;
   }

   /**
    * On a cache miss the pair is parsed and stored under the raw string. On a hit, the cached
    * first colour is used only when the string contains '/'. This matters because FeedState caches
    * single colour strings with first = -1, so the default background is kept in that case.
    */
   private int[] resolveColors(MessageFields.FieldValueFormatter formatter, int first, int second) {
      int[] defaults = new int[] {
            first, second
      };
      String value = formatter.getString(message);
      if (value != null) {
         ColorPair pair = (ColorPair) colorCache.get(value);
         if (pair == null) {
            String[] strColors = splitColorPair(value);
            defaults[0] = strColors[0] != null ? parseColor(strColors[0]) : first;
            defaults[1] = strColors[1] != null ? parseColor(strColors[1]) : second;
            colorCache.put(value, new ColorPair(defaults[0], defaults[1]));
         } else {
            defaults[0] = value.indexOf('/') != -1 ? pair.first : first;
            defaults[1] = pair.second;
         }
      }
      return defaults;
   }
}
