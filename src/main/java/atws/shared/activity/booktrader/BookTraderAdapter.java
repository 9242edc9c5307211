/*
 * Feeds book trader rows into a table adapter whose single column factory binds each row view. It
 * also keeps the panel's rows observer, so that notifyRowsChanged can refresh only the listed row
 * indices. That call is posted to the activity's UI thread, so any thread may make it, and it does
 * nothing while no observer is registered.
 */
package atws.shared.activity.booktrader;

import android.database.DataSetObserver;

import atws.shared.activity.alert.AlertsListModel;
import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.TableColumn;

public class BookTraderAdapter extends BindableTableAdapter {
  private BookTraderPanel.BookTraderRowsObserver rowsObserver;

  public BookTraderModel getModel() {
    return (BookTraderModel) getHelper();
  }

  public BookTraderAdapter(BookTraderHost panel, BookTraderModel model) {
    super(panel.getActivity(), model, LayoutIds.booktrader_row, new TableColumn[]{new BookTraderRowHolderFactory()});
  }

  @Override
  protected PausableTableModel createHelper(BindableTableAdapter parent) {
    return new AlertsListModel(this);
  }

  public void notifyRowsChanged(final int[] index) {
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (rowsObserver != null) {
          rowsObserver.updateRows(index);
        }
      }
    });
  }

  @Override
  public void registerDataSetObserver(DataSetObserver o) {
    // Only one rows observer is kept, so a second registration replaces the first. Any observer
    // passed here must be a BookTraderRowsObserver, or the cast throws ClassCastException.
    rowsObserver = (BookTraderPanel.BookTraderRowsObserver) o;
    super.registerDataSetObserver(o);
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver o) {
    rowsObserver = null;
    super.unregisterDataSetObserver(o);
  }
}
