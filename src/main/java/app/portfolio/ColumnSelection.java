/*
 * Holds an ordered list of column ids together with a detail node resolved for each id from a
 * portfolio's positions list. The merging constructor concatenates base and extra ids, then looks
 * each id up by index in Portfolio.getPositions() and calls buildDetails on that group, so both
 * arrays end up with the same length and order.
 */
package app.portfolio;

import app.fix.OrderNode;

import java.util.List;

public class ColumnSelection
{
  private final int[] columnIds;
  private final OrderNode[] columns;

  public int getColumnCount()
  {
    // A null id array, possible through the two-array constructor, counts as zero columns.
    return columnIds == null ? 0 : columnIds.length;
  }

  public int getColumnId(int i)
  {
    return columnIds[i];
  }

  public OrderNode getColumn(int i)
  {
    return columns[i];
  }

  public int[] getColumnIds()
  {
    return columnIds;
  }

  ColumnSelection(int[] columnIds, OrderNode[] columns)
  {
    this.columnIds = columnIds;
    this.columns = columns;
  }

  ColumnSelection(int[] base, int[] extra, Portfolio portfolio)
  {
    if (base == null && extra == null) {
      this.columnIds = new int[0];
    } else if (base == null) {
      this.columnIds = extra;
    } else if (extra == null) {
      this.columnIds = base;
    } else {
      // Example: base {3,5} and extra {7} give {3,5,7}.
      this.columnIds = new int[base.length + extra.length];
      for (int i = 0; i < base.length; i++) {
        this.columnIds[i] = base[i];
      }
      for (int j = 0; j < extra.length; j++) {
        this.columnIds[base.length + j] = extra[j];
      }
    }
    this.columns = resolveColumns(portfolio, columnIds);
  }

  private OrderNode[] resolveColumns(Portfolio pe, int[] selection)
  {
    List<PortfolioGroup> nodes = pe.getPositions();
    OrderNode[] ret = new OrderNode[selection.length];
    for (int i = 0; i < selection.length; i++) {
      // Each id is an index into the positions list, so an id outside its range throws
      // IndexOutOfBoundsException.
      PortfolioGroup row = nodes.get(selection[i]);
      ret[i] = row.buildDetails();
    }
    return ret;
  }
}
