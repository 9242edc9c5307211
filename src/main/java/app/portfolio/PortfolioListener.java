/*
 * Callbacks through which portfolio changes reach a view: rows, cells, columns, partitions,
 * height, enabled and visible state. Cell calls carry a row node and its position; updateCells
 * passes a group of nodes with a level and an isFirst flag.
 */
package app.portfolio;

import app.fix.Account;
import app.fix.OrderNode;

public interface PortfolioListener
{
  void refresh();

  void addRow(Portfolio portfolio);

  void setRowPosition(Portfolio portfolio, int position);

  void applyPartition(Portfolio portfolio, Account account);

  void setCell(Portfolio portfolio, OrderNode contract, int position);

  void setColumns(Portfolio portfolio, ColumnSelection select);

  void setHeight(Portfolio portfolio, Integer height);

  void updateCells(Portfolio portfolio, OrderNode[] group, int level, boolean isFirst);

  void setEnabled(String groupKey, boolean enabled);

  void setVisible(boolean visible);

  void mergePartition(Portfolio portfolio, Account account);

  void clearCell(Portfolio portfolio, OrderNode contract, int position);
}
