/*
 * Fixed set of four order status codes, used as the leading key of portfolio requests; the private
 * constructor keeps the set closed.
 */
package app.portfolio;

import alerts.FilterOption;
import app.core.AppLog;

public class OrderCode extends FilterOption
{
  public static final OrderCode OPEN_CODE = new OrderCode("O");
  public static final OrderCode CANCELLED_CODE = new OrderCode("X");
  public static final OrderCode PENDING_CODE = new OrderCode("P");
  public static final OrderCode OPEN_EXECUTED_CODE = new OrderCode("OE");

  private OrderCode(String key)
  {
    super(key);
  }

  /**
   * Tests the key against each of the four codes with AppLog.equalsIgnoreEmpty, so matching
   * follows that helper's rule.
   */
  public static boolean isKnownCode(String key)
  {
    return AppLog.equalsIgnoreEmpty(OPEN_CODE.getKey(), key) ||
        AppLog.equalsIgnoreEmpty(CANCELLED_CODE.getKey(), key) ||
        AppLog.equalsIgnoreEmpty(PENDING_CODE.getKey(), key) ||
        AppLog.equalsIgnoreEmpty(OPEN_EXECUTED_CODE.getKey(), key);
  }

  @Override
  public int hashCode()
  {
    // Depends only on the key, as equals does.
    return 31 + (getKey() == null ? 0 : getKey().hashCode());
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    return AppLog.equalsIgnoreEmpty(getKey(), ((OrderCode) o).getKey());
  }

  @Override
  public String toString()
  {
    return "code=" + getKey() + ", text=" + AppLog.describe(super.toString());
  }
}
