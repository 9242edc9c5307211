/*
 * Parses an order type name of the form name or name/tag,tag into an OrderType2 code plus a list
 * of tags, and answers tag checks against that list.
 */
package app.order;

import app.core.AppLog;
import app.core.ExpiryData;
import app.core.Predicate;
import com.connection.util.DelimitedTokenizer;

public class OrderType {
  private final ExpiryData tags = new ExpiryData();
  private final OrderType2 type;

  /**
   * For "X/o,fqt" the code is looked up from "X" and the tags o and fqt are stored. A name without
   * a slash gets no tags.
   */
  public OrderType(String name) {
    int index = name.indexOf('/');
    type = OrderType2.fromApiName(index == -1 ? name : name.substring(0, index));
    DelimitedTokenizer st = index == -1 ? null : new DelimitedTokenizer(name.substring(index + 1), ",");
    if (st != null) {
      while (st.hasMoreTokens()) {
        tags.add(st.nextToken());
      }
    }
  }

  public OrderType2 getTypeCode() {
    return type;
  }

  public boolean isOpen() {
    return hasTag("o");
  }

  public boolean isDelta() {
    return hasTag("d");
  }

  public boolean isAdvanced() {
    return hasTag("a");
  }

  public boolean isFqt() {
    return hasTag("fqt");
  }

  public boolean isCqt() {
    // The none type counts as cqt even without the tag.
    return isNone(this) || hasTag("cqt");
  }

  /**
   * Searches the tags one by one; a tag matches only when it is exactly equal, so "fq" does not
   * match "fqt".
   */
  private boolean hasTag(final String tag) {
    Predicate setter = new Predicate() {
      @Override
      public boolean test(Object hasAttribute) {
        return AppLog.areEqual(hasAttribute, tag);
      }
    };
    return tags.indexWhere(setter) >= 0;
  }

  @Override
  public String toString() {
    return "OrderType[" + type.getApiName() + "," + tags + "]";
  }

  /**
   * A cash quantity gives a fractional share count, so types that take fractional quantities
   * take cash too.
   */
  public static boolean isCashAllowed(OrderType type) {
    return type != null && type.isFqt();
  }

  /**
   * Null counts as none. Otherwise the API names are compared, not the OrderType2 values.
   */
  public static boolean isNone(OrderType type) {
    return type == null || AppLog.areEqual(type.getTypeCode().getApiName(), OrderType2.NONE.getApiName());
  }

  /**
   * Equality compares the type only and ignores tags, and hashCode follows the same rule.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OrderType orderType = (OrderType) o;
    return AppLog.areEqual(type, orderType.getTypeCode());
  }

  @Override
  public int hashCode() {
    return type == null ? 0 : type.hashCode();
  }

}
