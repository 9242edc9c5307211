/*
 * Registry of portfolio sort choices: each instance adds itself to a static list when built, and
 * key lookups search that list. The three legacy sorts (S, A, P) have column-based counterparts,
 * picked by getDefault and toAccountVariant when the client version info flag is true. getOrCreate
 * lets a server-sent key become a new sort at run time.
 */
package app.portfolio;

import alerts.FilterOption;
import app.control.Control;
import app.core.AppLog;
import text.TextTemplates;

import java.util.ArrayList;
import java.util.List;

public class PortfolioSorting extends FilterOption
{
  /**
   * Must be declared before the constants, because static fields initialize in text order and each
   * constructor adds to this list.
   */
  private static final List<PortfolioSorting> SORTS = new ArrayList<PortfolioSorting>();
  public static final PortfolioSorting SORT_STANDARD = new PortfolioSorting("S", TextTemplates.get(TextTemplates.STANDARD_NAME));
  public static final PortfolioSorting ASSET_CLASS_SORT = new PortfolioSorting("A", TextTemplates.get(TextTemplates.ASSET_CLASS_NAME));
  public static final PortfolioSorting POSITION_SORT = new PortfolioSorting("P", TextTemplates.get(TextTemplates.POSITION_NAME));
  /**
   * The column sorts reuse the display names of their legacy counterparts.
   */
  public static final PortfolioSorting INSTRUMENT_SORT = new PortfolioSorting("INSTRUMENT", TextTemplates.get(TextTemplates.STANDARD_NAME));
  public static final PortfolioSorting ASSET_CLASS_COLUMN_SORT = new PortfolioSorting("ASSET_CLASS", TextTemplates.get(TextTemplates.ASSET_CLASS_NAME));
  public static final PortfolioSorting UNREALIZED_PL_SORT = new PortfolioSorting("UNREALIZED_PL", TextTemplates.get(TextTemplates.POSITION_NAME));

  private PortfolioSorting(String code, String description)
  {
    super(code, description);
    // contains uses equals, which compares keys, so a second instance with an existing key is not
    // listed; getOrCreate looks the key up first.
    if (!SORTS.contains(this)) {
      SORTS.add(this);
    }
  }

  public String getId()
  {
    return getKey();
  }

  public static String getSortId(PortfolioSorting type)
  {
    // Null falls back to the default, whose key depends on the client version flag.
    return (type == null ? getDefault() : type).getKey();
  }

  public static PortfolioSorting getOrCreate(String code, String publicNam)
  {
    PortfolioSorting type = findById(code);
    if (type == null) {
      type = new PortfolioSorting(code, publicNam);
      AppLog.logWithFlag(String.format("WebAppColumns-UPortfolioSorting created new server sorting =\"%s\", " +
                                           "displayName=\"%s\"", type.getKey(), type.getValue()), true);
    }
    return type;
  }

  public static PortfolioSorting fromId(String sort)
  {
    if (sort == null) {
      return getDefault();
    }
    PortfolioSorting type = findById(sort);
    return type == null ? getDefault() : type;
  }

  public static PortfolioSorting getDefault()
  {
    // With the flag false the standard sort is the default; with it true, INSTRUMENT.
    return AppLog.booleanValue(Control.getInstance().stopAuth().getClientVersionInfo(), false) ?
        INSTRUMENT_SORT : SORT_STANDARD;
  }

  private static PortfolioSorting findById(String sort)
  {
    for (PortfolioSorting type : SORTS) {
      // Exact, case-sensitive key match.
      if (type.getKey().equals(sort)) {
        return type;
      }
    }
    return null;
  }

  public static PortfolioSorting toAccountVariant(PortfolioSorting type)
  {
    // Example: with the flag true, A maps to ASSET_CLASS; any other sort, column sorts included,
    // comes back unchanged.
    if (!AppLog.booleanValue(Control.getInstance().stopAuth().getClientVersionInfo(), false)) {
      return type;
    }
    if (SORT_STANDARD.equals(type)) {
      type = PortfolioSorting.INSTRUMENT_SORT;
    }
    else if (ASSET_CLASS_SORT.equals(type)) {
      type = PortfolioSorting.ASSET_CLASS_COLUMN_SORT;
    }
    else if (POSITION_SORT.equals(type)) {
      type = PortfolioSorting.UNREALIZED_PL_SORT;
    }
    return type;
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
    return AppLog.equalsIgnoreEmpty(getKey(), ((PortfolioSorting) o).getKey());
  }
}
