/*
 * Shows the live quote table for one scanner. ScannerQuoteController does the subscription,
 * adapter and header work, and this activity acts as its host. A ScrollPositionHelper keeps the
 * list's scroll position across recreation and resubscription: it writes the position into both
 * the saved bundle and the launching intent, and reads it back on create, on resume and on every
 * adapter data change. The config menu can start the edit screen for the current scanner, and the
 * controller handles that screen's result.
 */
package atws.activity.scanners;

import alerts.FilterOption;
import alerts.ScannerSearchItem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import atws.activity.base.Describable;
import atws.activityhelper.RootActivity;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ContentHost;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.activity.scanner.ScannerManager;
import atws.shared.activity.scanner.ScannerQuoteSubscription;
import atws.shared.activity.scanner.ScannerListHost;
import atws.shared.activity.scanner.ScannerTableRow2;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.ui.table.ChartCellData;
import atws.shared.ui.table.ScrollControlListView;
import atws.shared.util.RequestCodes;
import atws.shared.util.ScrollPositionHelper;
import atws.ui.table.TableListActivity;

import java.util.ArrayList;
import java.util.List;

public class ScannerActivity extends TableListActivity<ScannerQuotesSubscription> implements Describable, ExpandedRowSubscription.ExpandedRowReceiver, ContentHost, PageConfigHost,
    ScannerListHost {

    private ScannerQuoteController m_logic;
    /**
     * Set in onCreateGuarded. The callbacks below check it for null before using it.
     */
    private ScrollPositionHelper m_viewPortRestoreLogic;

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.scannerKey;
    }

    @Override
    protected BindableTableAdapter adapter() {
        // Only valid once onCreateGuarded has created m_logic.
        return m_logic.getAdapter();
    }

    @Override
    protected boolean enableTradeLaunchpad() {
        return true;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView( R.layout.scanner_new );
        m_logic = new ScannerQuoteController();
        m_logic.init(this, getWindow().getDecorView());

        // The first restore reads the saved bundle. Later restores read the position that was
        // copied into the intent extras.
        m_viewPortRestoreLogic = new ScrollPositionHelper((ScrollControlListView) getList());
        m_viewPortRestoreLogic.restoreViewport(savedInstanceState);

        ((ScannerQuotesAdapter) m_logic.getAdapter()).
               setDataChangedCallback(new Runnable() {
                                          @Override
                                          public void run() {
                                              // After each data change, the expanded row holder,
                                              // if there is one, is resubscribed to its current
                                              // contract. The position kept in the intent extras
                                              // is then applied to the new rows.
                                              ScannerQuoteSubscription sqs = m_logic.getSubscription();
                                              ExpandedRowSubscription erh = sqs != null ? sqs.getActivityHolder() : null;
                                              if (erh != null) {
                                                  erh.subscribe(erh.getContract());
                                              }
                                              if (m_viewPortRestoreLogic != null) {
                                                  m_viewPortRestoreLogic.restoreViewport(getIntent().getExtras());
                                              }
                                          }
                                      }
               );
    }

    @Override
    public void onNavMenuClick(View v) {
        onBackPressed();
    }

    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Only a successful EDIT_SCANNER result reaches the controller. Cancelled edits and other
        // request codes are ignored.
        if (requestCode == RequestCodes.EDIT_SCANNER && resultCode == Activity.RESULT_OK) {
            m_logic.handleScannerResult(requestCode, data);
        }
    }

    @Override
    protected BaseSubscription<?> getSubscription() {
        // Returns null before the controller exists; otherwise the controller's subscription, cast
        // to this activity's subscription type.
        return m_logic != null ? (ScannerQuotesSubscription) m_logic.getSubscription() : null;
    }

    @Override
    protected int listId() {
        return R.id.quotes_list;
    }

    @Override
    public ScannerQuoteSubscription createScannerQuoteSubscription(ScannerTableRow2 row) {
        // Every quote subscription made here uses the shared scanner key from SubscriptionManager.
        return new ScannerQuotesSubscription(row, createSubscriptionKey());
    }

    @Override
    public ListView getListView() {
        return getList();
    }

    @Override
    protected boolean supportsMaxWidth() {
        return false;
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle savedInstanceState) {
        // The viewport goes into both the bundle and the intent. onCreateGuarded reads the bundle,
        // while onResumeGuarded, resubscribed and the data callback work with the intent extras.
        m_viewPortRestoreLogic.saveViewport(savedInstanceState);
        m_viewPortRestoreLogic.saveViewportToIntent(getIntent());
        super.onSaveInstanceStateGuarded(savedInstanceState);
    }

    @Override
    public ScannerQuoteSubscription locateScannerQuoteSubscription() {
        return locateSubscription();
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back_3dot;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected void onResumeGuarded()    {
        // The controller is initialised again with the decor view on every resume, before the base
        // resume runs. After that, the adapter's remembered size is reset and the viewport is
        // restored from the intent.
        m_logic.init(this, getWindow().getDecorView());

        super.onResumeGuarded();
        ((ScannerQuotesAdapter) m_logic.getAdapter()).resetLastSize();

        if (m_viewPortRestoreLogic != null) {
            m_viewPortRestoreLogic.restoreViewport(getIntent().getExtras());
        }
    }

    /**
     * Called after a resubscription. It saves the current viewport into the intent before the
     * adapter's remembered size is reset, so the next restore from the intent can return to it.
     */
    public void resubscribed() {
        if (m_viewPortRestoreLogic != null) {
            m_viewPortRestoreLogic.saveViewportToIntent(getIntent());
        }
        ((ScannerQuotesAdapter) m_logic.getAdapter()).resetLastSize();
    }

    public void requestFail(final String[] fields) {
        // The view changes are posted to the UI thread, so this can be called from any thread. The
        // window gets the error background, and the controller hides the table header for the
        // given fields.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().setBackgroundDrawableResource(R.drawable.error_bg);
                m_logic.hideTableHeader(fields);
            }
        });
    }

    @Override
    public void addOrRemoveFabPlaceHolder() {
        addOrRemoveFabPlaceHolderToList(getList());
    }

    @Override
    public RootActivity<ScannerActivity> description() {
        return new RootActivity<ScannerActivity>(ScannerActivity.class);
    }

    /**
     * Chart data for the expanded row is applied to the adapter's columns.
     */
    @Override
    public void onExpandedRowDataUpdate(ChartCellData data) {
        ((ScannerQuotesAdapter) m_logic.getAdapter()).applyColumns( data );
    }

    @Override
    public List<PageConfigItem<? extends Object>> configItemsList() {
        List<PageConfigItem<? extends Object>> retVal = new ArrayList<>();

        // The edit action is added only when the scanner is a ScannerSearchItem, because the edit
        // intent is built from that type.
        if (m_logic.getScanner() instanceof ScannerSearchItem) {
            Runnable editScanner = new Runnable() {
               public void run() {
                    Intent in = ScannerManager.createIntentForInstrument(ScannerActivity.this, (ScannerSearchItem) m_logic.getScanner());
                    startActivityForResult(in, RequestCodes.EDIT_SCANNER);
                }
            };
            retVal.add(new PageConfigItem(
                AppResources.getString(R.string.EDIT_SCANNER),
               PageConfigItem.ItemType.ACTION,
               editScanner,
               null,
               "EditScanner"));
        }

        // The trade launchpad item is appended after any edit action.
        setupShowTradeLaunchpadConfigItem(retVal);
        return retVal;
    }

    /**
     * Market data availability updates are turned off here, and the matching dialog hook below
     * does nothing.
     */
    @Override
    public boolean needMarketDataAvailabilityUpdates() {
        return false;
    }

    @Override
    public void showDataAvailabilityDialog(String list, FilterOption marketDataType) {
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
