/*
 * List activity that collects market-data availability entries in a DataAvailability store, which
 * is kept across recreation in the saved state, and shows them in one dialog with id 6. The first
 * entry opens the dialog and later entries update its message. When the user answers, the store is
 * committed and cleared, the dialog is dropped, and the subclass's notifyDataSetChanged runs.
 */
package atws.activity.base;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import alerts.FilterOption;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.DataAvailability;
import atws.shared.activity.base.DataAvailabilityListener;
import atws.ui.table.TableListActivity;

public abstract class MktAvailabilityListActivity<T extends BaseSubscription<?>> extends TableListActivity<T>
    implements DataAvailabilityListener {
  private AlertDialog m_mktDataDialog;
  private DataAvailability m_dataAvailabilityStorage;

  @Override
  protected boolean supportsTheming() {
    return true;
  }

  @Override
  protected void onCreateGuarded( Bundle savedInstanceState )
  {
    // Restored from the saved Bundle on recreation, otherwise started empty.
    m_dataAvailabilityStorage = savedInstanceState != null
        ? (DataAvailability)savedInstanceState.getParcelable("atws.form.quotes.mktDataAvailability")
        : new DataAvailability();
  }

  @Override
  protected void onSaveInstanceStateGuarded( Bundle outState )
  {
    outState.putParcelable("atws.form.quotes.mktDataAvailability", m_dataAvailabilityStorage);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    if ( id == 6 )
    {
      // The dialog is kept so that later entries can update its message directly.
      m_mktDataDialog = DataAvailability.createDataAvailabilityDialog(this, this);
      return m_mktDataDialog;
    }

    return super.onCreateDialog(id);
  }

  public void onShowMarketDataAvailabilityDialog(String address, FilterOption fo)
  {
    m_dataAvailabilityStorage.addEntry(address, fo);

    // Null means no dialog has been built since the last clear, so a new one is requested.
    if (m_mktDataDialog == null) {
      showDialog(6);
    } else {
      m_mktDataDialog.setMessage(m_dataAvailabilityStorage.getAvailabilityText());
    }
  }

  @Override
  public void onDataAvailabilitySelected(boolean showDontWarnNextTime) {
    // The user's don't-warn choice is passed to commit before the store is emptied.
    m_dataAvailabilityStorage.commit(showDontWarnNextTime);

    clearStorage();
  }

  /* (non-Javadoc)
   * @see atws.shared.activity.base.DataAvailabilityListener#clearStorage()
   */
  @Override
  public void clearStorage() {
    m_dataAvailabilityStorage.clear();
    m_mktDataDialog = null;
    // Dropping the cached dialog makes the next showDialog(6) build a new one through
    // onCreateDialog.
    removeDialog(6);

    notifyDataSetChanged();
  }
  /**
   * Method is called at the end of clearStorage()
   */
  protected abstract void notifyDataSetChanged();

  @Override
  public String getMdDialogMessage() {
    return m_dataAvailabilityStorage.getAvailabilityText().toString();
  }
}
