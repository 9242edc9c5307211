/*
 * Keeps an immutable min, max and step for a property, together with a text encoding of them.
 * parse turns text of the form min|max|step into an instance, and the three-value constructor
 * rebuilds that text from the numbers. The text drives hashCode and is part of equals. Any bound
 * equal to the marker value counts as not set.
 */
package app.fyi.config;

import app.fyi.Fyi;

public class FyiPropertyBounds implements Cloneable {

  // Marker value for a bound that is not set
  private static final double PROPERTY_UNSET = -32768.0;

  /**
   * Text starting with this prefix skips number parsing in parse.
   */
  private static final String SERVER_PROPERTY_IGNORED = "#";

  @Override
  public Object clone() {
    return copy();
  }

  public static final FyiPropertyBounds UNSET = new FyiPropertyBounds(PROPERTY_UNSET, PROPERTY_UNSET, PROPERTY_UNSET);

  private final double min;
  private final double max;
  private final double step;
  private final String encoded;
  private final int hash;

  public String getEncoded() { return encoded; }

  public double getMax() { return max; }

  public double getMin() { return min; }

  public double getStep() {
    return step;
  }

  @Override
  public int hashCode() { return hash; }

  /**
   * Example: "1|5|0.5" gives min 1, max 5, step 0.5. "3" gives min and max 3 with step 0. "1|5"
   * has no third part, so step is unset and the two-value constructor sets it to 0. "|5" leaves
   * min unset and returns UNSET. Text starting with the ignore prefix becomes all zeros but keeps
   * its original text as the encoding.
   */
  public static FyiPropertyBounds parse(String encoded) {
    if (encoded.startsWith(SERVER_PROPERTY_IGNORED)) {
      return new FyiPropertyBounds(0, 0, 0, encoded);
    }
    String[] parts = encoded.split("\\|");
    double min = parseBound(parts, 0);
    double max = parts.length == 1 ? min : parseBound(parts, 1);
    double step = parts.length == 1 ? 0 : parseBound(parts, 2);


    if (allBoundsSet(min, max, step)) {
      return new FyiPropertyBounds(min, max, step);
    }
    if (allBoundsSet(min, max)) {
      return new FyiPropertyBounds(min, max);
    }
    return UNSET;
  }


  public FyiPropertyBounds(double min, double max) {
    this(min, max, 0);
  }

  /**
   * Keeps the given text verbatim as the encoding, so instances built this way compare by that
   * text, not by a rebuilt one.
   */
  public FyiPropertyBounds(double min, double max, double step, String encoded) {
    this.min = min;
    this.max = max;
    this.step = step;
    this.encoded = encoded;
    hash = encoded.hashCode();
  }


  /**
   * The encoding follows how Java prints doubles, so (1, 5, 0.5) encodes as "1.0|5.0|0.5". It
   * drops the step when only the step is unset, and is empty when min or max is unset.
   */
  public FyiPropertyBounds(double min, double max, double step) {
    this.min = min;
    this.max = max;
    this.step = step;
    if (allBoundsSet(this.min, this.max, this.step)) {
      encoded = new StringBuilder().append(this.min).append("|").append(this.max).append("|").append(this.step).toString();
    } else {
      if (allBoundsSet(this.min, this.max)) {
        encoded = new StringBuilder().append(this.min).append("|").append(this.max).toString();
      } else {
        encoded = "";
      }
    }
    // The hash comes from the encoded text, which equals also compares.
    hash = encoded.hashCode();
  }

  public FyiPropertyBounds copy() {
    return new FyiPropertyBounds(min, max, step);
  }


  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    FyiPropertyBounds other = (FyiPropertyBounds) obj;
    if (max != other.max) {
      return false;
    }
    if (min != other.min) {
      return false;
    }
    if (!encoded.equals(other.encoded)) {
      return false;
    }
    return true;
  }

  private static boolean allBoundsSet(double ... bounds) {
    for (double b : bounds) {
      if (b == PROPERTY_UNSET) {
        return false;
      }
    }
    return true;
  }

  /**
   * An index past the end, an empty part or text that is not a number all give the unset marker.
   * Only the number case is logged.
   */
  private static final double parseBound(String[] params, int index) {
    try {
      if (params.length > index) {
        final String bound = params[index];
        return bound.isEmpty() ? PROPERTY_UNSET : Double.parseDouble(bound);
      }
    } catch (NumberFormatException e) {
      Fyi.getInstance().getLogger().error("fyi property bound error " + e.getMessage());
    }
    return PROPERTY_UNSET;
  }

  @Override
  public String toString() {
    return "FYIPropertyBounds [min=" + min + ", max=" + max + ", step=" + step + ", encoded=" + encoded + "]";
  }

}
