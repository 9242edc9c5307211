/*
 * A screen listing PDF strategies from a subscription that outlives the activity and remembers
 * which row is expanded. Resume restores that row into the adapter, and pause or state saving
 * records it again. The header buttons either close the screen or start a reset: reset asks the
 * subscription for confirmation, then resetConfirmed clears the controller's details and collapses
 * back to the contract screen. Options-menu handling is passed to PdfMenuHandler.
 */
package atws.activity.pdf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import app.control.Control;
import app.core.AppLog;

import atws.activity.base.ActivityCollapser;
import atws.activity.base.BaseActivity;
import atws.activityhelper.ActivityHelper;
import atws.app.ClientManager;
import atws.app.R;
import atws.shared.activity.base.ExpandedRowListener;
import atws.shared.dialogs.InfoDialog;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.BitmapHolder;

public class PdfStrategiesActivity extends BaseActivity<PdfStrategiesSubscription> implements ExpandedRowListener<BitmapHolder> {
  private StrategyListAdapter m_adapter;
  private PdfStrategiesSubscription m_subscription;
  private PdfMenuHandler m_configLogic;

  @Override
  protected void onCreateGuarded(Bundle savedInstanceState) {
    setFullscreen();
    setDarkTheme();
    // Called for its side effect of setting m_subscription before any later lifecycle step uses
    // it.
    getSubscription();
    setContentView(ActivityHelper.createContentView(this, R.layout.pdf_strategies, Control.isDebugBuild()));
    ((Button) findViewById(R.id.header_to_left_of_label)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    ((Button) findViewById(R.id.header_to_right_of_label)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        reset();
      }
    });
    ListView list = (ListView) findViewById(R.id.pdf_strategies_list);
    list.setOnItemClickListener(m_listItemClick);
    list.setDivider(null);
    // The loading view stands in as the empty view until rows exist; hideLoading makes it
    // invisible.
    list.setEmptyView(findViewById(R.id.loading));
    m_configLogic = new PdfMenuHandler(this, R.id.options);
  }

  @Override
  protected boolean allowedToShow() {
    // Shown only when the base checks pass and the subscription is still active.
    return super.allowedToShow() && getSubscription().isActive();
  }

  @Override
  protected PdfStrategiesSubscription getSubscription() {
    // Reuses a subscription located from an earlier instance, otherwise creates a new one, and
    // caches it in the field.
    if (m_subscription == null) {
      PdfStrategiesSubscription loc = locateSubscription();
      m_subscription = loc != null ? loc : new PdfStrategiesSubscription(this);
    }
    return m_subscription;
  }

  @Override
  protected void onResumeGuarded() {
    // The adapter is created lazily on the first resume, before the base resume runs.
    if (m_adapter == null)
      m_adapter = new StrategyListAdapter(this, m_subscription);
    super.onResumeGuarded();
    // The saved row is re-expanded, then saved again so the subscription matches the adapter's
    // actual expanded row.
    PdfStrategiesTableRow row = m_subscription.getSelectedRow();
    m_adapter.refreshRows(row);
    saveExpandedRow();
    if (m_subscription.isStrategiesLoaded())
      hideLoading();
  }

  @Override
  protected void onSaveInstanceStateGuarded(Bundle bundle) {
    saveExpandedRow();
  }

  protected void saveExpandedRow() {
    // With no rows, null is stored so no stale selection is kept.
    PdfStrategiesTableRow row = m_adapter.getRows().isEmpty() ? null : m_adapter.getExpandedRow();
    m_subscription.setSelectedRow(row);
  }

  @Override
  protected void onPause() {
    super.onPause();
    m_subscription.showErrorToast();
  }

  public void onPdfDetailsClick(View v) {
    ClientManager manager = ClientManager.initAlertService();
    // Dialog 81 is shown only after the first run and outside demo builds.
    if (!manager.isFirstRun() && !Control.isDemoBuild()) {
      showDialog(81);
    }
  }

  @Override
  protected Dialog onCreateDialog(int dialogId) {
    if (dialogId == 81) {
      InfoDialog dialog = new InfoDialog(this, dialogId, true, false);
      dialog.setMessage(AppResources.getString(R.string.PDF_AVAILABLE_FOR_IB_CLIENTS));
      return dialog;
    }
    return super.onCreateDialog(dialogId);
  }

  public void onStrategiesLoaded() {
    // Passing null refreshes the rows without re-expanding any of them.
    m_adapter.refreshRows(null);
  }

  @Override
  public void onExpandedRowDataUpdate(BitmapHolder holder) {
    m_adapter.updateRow(holder);
  }

  /**
   * Asks the subscription to show the reset confirmation; the actual clearing and return to the
   * contract screen happen in resetConfirmed.
   */
  private void reset() {
    AppLog.warn("PdfStrategiesActivity.reset");
    m_subscription.showConfirmResetDlg();
  }

  /**
   * Runs after the user confirms; only the details are cleared, so the contract screen keeps its
   * expiries.
   */
  public void resetConfirmed() {
    AppLog.warn("PdfStrategiesActivity.resetConfirmed");
    PdfContractController.getInstance().clearDetails();
    ActivityCollapser.getInstance().collapseToClass(this, PdfContractActivity.class);
  }

  public void onError() {
    hideLoading();
  }

  protected void hideLoading() {
    findViewById(R.id.loading).setVisibility(View.INVISIBLE);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return m_configLogic.inflateMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return m_configLogic.prepareMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return m_configLogic.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
  }

  public void collapseAllRows() {
    m_adapter.onRefresh();
  }


  private final AdapterView.OnItemClickListener m_listItemClick = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int clickPosition, long l) {
      PdfStrategiesTableRow row = (PdfStrategiesTableRow) m_adapter.getItem(clickPosition);
      // Clicking a highlighted row refreshes the adapter and repaints the list, the same refresh
      // collapseAllRows uses; any other row is expanded.
      if (row.isHighlighted()) {
        m_adapter.onRefresh();
        findViewById(R.id.pdf_strategies_list).postInvalidate();
      }
      else {
        m_adapter.expandRow(clickPosition);
      }
    }
  };
}
