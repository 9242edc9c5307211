/*
 * Holds one book trader parameter set and converts it to and from a string of eight ';'-separated
 * fields in the fixed order key, base price, step, scale, exchange, offset, active, visible.
 * loadAll and saveAll keep the whole list in ApplicationSettings as those strings joined with '|'.
 * The string constructor and encode must therefore keep the same field order.
 */
package atws.shared.activity.booktrader;

import app.order.OrderRulesResponse;
import app.order.OrderType2;
import app.params.Encodable;
import app.prompt.SecType;

import atws.shared.persistent.ApplicationSettings;

import java.util.ArrayList;

public class BookTraderEntry implements Encodable {
  private String key;
  private double basePrice;
  private double step;
  private double scale;
  private double offset;
  private String exchange;
  private boolean active;
  private boolean visible;

  public String getKey() {
    return key;
  }

  public double getBasePrice() {
    return basePrice;
  }

  public double getStep() {
    return step;
  }

  public double getScale() {
    return scale;
  }

  public double getOffset() {
    return offset;
  }

  public String getExchange() {
    return exchange;
  }

  public boolean isActive() {
    return active;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setBasePrice(double basePrice) {
    this.basePrice = basePrice;
  }

  public void setStep(double step) {
    this.step = step;
  }

  public void setScale(double scale) {
    this.scale = scale;
  }

  public void setOffset(double offset) {
    this.offset = offset;
  }

  public void setExchange(String exchange) {
    this.exchange = exchange;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /**
   * Parsing needs at least eight fields: fewer throws ArrayIndexOutOfBoundsException, and a
   * non-numeric number field throws NumberFormatException. For example
   * "K;1.5;1.0;1.0;EX;0.0;false;true" yields base price 1.5, exchange EX and active false. Key and
   * exchange must not contain ';' or '|', or the fields split differently when read back.
   */
  public BookTraderEntry(String encoded) {
    String[] keys = encoded.split(";");
    key = keys[0];
    basePrice = Double.parseDouble(keys[1]);
    step = Double.parseDouble(keys[2]);
    scale = Double.parseDouble(keys[3]);
    exchange = keys[4];
    offset = Double.parseDouble(keys[5]);
    active = Boolean.parseBoolean(keys[6]);
    visible = Boolean.parseBoolean(keys[7]);
  }

  public BookTraderEntry(SecType type, OrderRulesResponse rules) {
    key = type.getCode();
    basePrice = rules.getOrderSize();
    step = 1;
    scale = 1;
    exchange = OrderType2.STOP.getApiName();
    offset = 0;
    active = false;
    visible = true;
  }

  @Override
  public String encode() {
    return key + ";" + basePrice + ";" + step + ";" + scale + ";" + exchange + ";" + offset + ";" + active + ";" + visible;
  }

  private static boolean hasAssignment(String s) {
    return s.indexOf('=') != -1;
  }

  public static ArrayList<BookTraderEntry> loadAll() {
    ArrayList<BookTraderEntry> results = new ArrayList<BookTraderEntry>();
    String params = ApplicationSettings.instance.getBookTraderOrderParams();
    // When nothing was saved, or an empty list was, this returns an empty list.
    if (params != null && !params.isEmpty()) {
      // saveAll ends every entry with '|', and String.split drops trailing empty strings, so
      // "A|B|" yields two entries rather than three.
      String[] entriesEncoded = params.split("\\|");
      for (String entryEncoded : entriesEncoded) {
        // Reading stops at the first piece that contains '=', so every piece after it is ignored
        // as well, not just that one.
        if (hasAssignment(entryEncoded)) {
          break;
        }
        results.add(new BookTraderEntry(entryEncoded));
      }
    }
    return results;
  }

  public static void saveAll(ArrayList<BookTraderEntry> entries) {
    StringBuilder entriesEncoded = new StringBuilder();
    for (int i = 0; i < entries.size(); i++) {
      BookTraderEntry entry = entries.get(i);
      entriesEncoded.append(entry.encode());
      entriesEncoded.append("|");
    }
    ApplicationSettings.instance.setBookTraderOrderParams(entriesEncoded.toString());
  }
}
