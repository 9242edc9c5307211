/*
 * Interface for a portfolio screen hosting the cash-row intro: it supplies the table model and
 * accepts posted tasks and display updates.
 */
package atws.shared.activity.partitions;

import atws.shared.ui.table.PausableTableModel;

public interface CashRowHost extends CashRowIntro.PortfolioHolder {

    @Override
    PausableTableModel getPortfolio();

    void post(Runnable r);

    void showMessage(String message, int request);

    void refresh();

    void setDetailsVisible(boolean v);

    void clear();

    void update();
}
