/*
 * Follows one contract key at a time. onSubscribedActive finds the row's record, creates or reuses
 * the ChartCellData, and subscribes the record's fields and the chart time series; onUnsubscribe
 * releases both. Chart responses reach m_chartProcessor, run on the worker thread, and are dropped
 * unless the current cell data accepts their source. Receivers are set when an activity or
 * fragment attaches and cleared on detach; each attach pushes the current cell data, so a new
 * screen shows the chart at once.
 */
package atws.shared.activity.base;

import alerts.FilterOption;
import android.app.Activity;

import app.control.Control;
import app.control.ContractRecord;
import app.control.RequestSource;
import app.core.AppLog;
import app.prompt.ContractSpec;
import app.table.Row;

import ar.valsarex.ConnectionInfo;

import atws.activity.base.ActivityHost;
import atws.shared.R;
import atws.shared.app.WorkerThread;
import atws.shared.chart.ChartPaintData;
import atws.shared.chart.ChartPainter;
import atws.shared.chart.ChartView;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.ChartCellData;

import chart.TimeSeriesKey;

import fields.FieldIds;
import fields.FieldSet;

import study.ChartDataSource;
import study.ResponseHandler;
import study.Subscriber;

/**
 * The small chart of the expanded table row: subscribes the time series of the row's contract and
 * hands the painted chart to the screen (activity or fragment) that is an ExpandedRowReceiver.
 */
public class ExpandedRowSubscription<T extends Activity> extends KeyParamSubscription<T, ContractSpec, ConnectionInfo>
        implements KeyedParamHolder<ContractSpec, ConnectionInfo> {

    /**
     * Screen that shows the expanded row's chart.
     */
    public interface ExpandedRowReceiver {
        void onExpandedRowDataUpdate(ChartCellData data);

        boolean needMarketDataAvailabilityUpdates();

        void showDataAvailabilityDialog(String availability, FilterOption option);
    }

    /**
     * Fields subscribed on the row's record: the price fields together with the market data
     * fields; a subclass can replace them by overriding getFieldSet.
     */
    private static final FieldSet EXPANDED_ROW_FIELDS = new FieldSet(FieldIds.PRICE_FIELDS, FieldIds.MARKET_DATA_FIELDS);

    private final DelegatingActivityHelper m_owner;
    /**
     * The key of the expanded row's record, when the row names it; else the record of the key.
     */
    private volatile String m_recordKey;
    /**
     * Volatile because the worker-thread tasks below read the receivers and the cell data while
     * other callbacks set them.
     */
    private volatile ExpandedRowReceiver m_activityReceiver;
    private volatile ExpandedRowReceiver m_fragmentReceiver;
    private volatile ChartCellData m_cellData;
    /**
     * Kept so that onUnsubscribe releases exactly the record that onSubscribedActive subscribed.
     */
    private ContractRecord m_record;

    /**
     * Subscribes the expanded row's record for the fields of getFieldSet.
     */
    private final RequestSource m_recordSource = new RequestSource() {
        @Override
        public FieldSet getRequest() {
            return getFieldSet();
        }
    };

    private final ResponseHandler m_chartProcessor = new ResponseHandler() {
        @Override
        public void onChartDataLoaded(final TimeSeriesKey key, final ChartDataSource data) {
            WorkerThread.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    // The volatile field is read once, so the check and the later use see the same
                    // object.
                    ChartCellData cellData = m_cellData;
                    // A response for another contract, or one arriving after remove dropped the
                    // cell, is ignored.
                    if (cellData == null || !cellData.accepts(key.getSource())) {
                        return;
                    }
                    data.prepare();
                    ChartPaintData paintData;
                    // With no points, the cell shows the no-chart text instead of a painted chart.
                    if (data.getPointCount() > 0) {
                        ChartPainter painter = new ChartPainter(data, false, key.getPeriod(), true, null);
                        paintData = new ChartPaintData.FullChartPaintData(painter, false, true, false, ChartView.ChartMode.readonly);
                    } else {
                        paintData = new ChartPaintData(AppResources.getString(R.string.NO_CHART_AVAILABLE));
                    }
                    cellData.setChartData(paintData);
                    notifyReceivers(cellData);
                }
            });
        }

        @Override
        public void onKeyChanged(final TimeSeriesKey key, TimeSeriesKey newKey, final String error) {
            WorkerThread.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    ChartCellData cellData = m_cellData;
                    if (cellData != null && cellData.accepts(key.getSource())) {
                        // The error text passed with the key change replaces the chart in the
                        // cell.
                        cellData.setChartData(new ChartPaintData(error));
                        notifyReceivers(cellData);
                    }
                }
            });
        }
    };

    /**
     * Without a record key, onSubscribedActive looks the record up by the contract itself.
     */
    public ExpandedRowSubscription(DelegatingActivityHelper owner) {
        this(owner, null);
    }

    /**
     * @param recordKey the record that the expanded rows belong to, e.g. the combo of the legs
     */
    public ExpandedRowSubscription(DelegatingActivityHelper owner, String recordKey) {
        m_owner = owner;
        m_recordKey = recordKey;
    }

    public ContractSpec getContract() {
        return getKey();
    }

    public ConnectionInfo getSubscriptionKey() {
        return getParam();
    }

    public void subscribe(ContractSpec key) {
        subscribe(key, getParam());
    }

    /**
     * Subscribes the row's contract; the record key names the row's record, which the chart cell
     * belongs to.
     */
    public void subscribeWithKey(ContractSpec key, String recordKey) {
        // onSubscribedActive reads this to find the record, so it has to be in place before the
        // subscription starts.
        m_recordKey = recordKey;
        subscribe(key, getParam());
    }

    @Override
    public ConnectionInfo resolveParam(Row row) {
        return getParam();
    }

    @Override
    public ContractSpec keyFor(String rowKey) {
        // A null row key gives no contract.
        return rowKey == null ? null : new ContractSpec(rowKey);
    }

    @Override
    public void remove(ContractSpec key) {
        // The cell data is dropped only when it belongs to the removed key, and the subscription
        // stops only when that key is the current one; removing another key leaves this chart
        // running.
        ChartCellData cellData = m_cellData;
        if (cellData != null && cellData.accepts(key)) {
            m_cellData = null;
        }
        if (AppLog.areEqual(key, getKey())) {
            unsubscribeInternal(key, true);
        }
    }

    @Override
    public void onSubscribe(T activity) {
        // An activity that is not an ExpandedRowReceiver gets no updates.
        m_activityReceiver = activity instanceof ExpandedRowReceiver ? (ExpandedRowReceiver) activity : null;
        pushCurrent();
    }

    @Override
    public void onBind(T activity) {
        // Only the receiver is cleared; the cell data stays for the next attach to push.
        m_activityReceiver = null;
    }

    @Override
    public void onFragmentAttached(ActivityHost fragment) {
        m_fragmentReceiver = fragment instanceof ExpandedRowReceiver ? (ExpandedRowReceiver) fragment : null;
        pushCurrent();
    }

    @Override
    public void onFragmentDetached(ActivityHost fragment) {
        m_fragmentReceiver = null;
    }

    @Override
    protected void onSubscribedActive() {
        ContractSpec key = getKey();
        String recordKey = m_recordKey;
        // A set record key chooses the record; otherwise the record of the contract itself is
        // used. Either lookup may give null, and then no record fields are subscribed.
        ContractRecord record = recordKey != null ? Control.getInstance().findContract(recordKey) : Control.getInstance().getRecord(key);
        ChartCellData cellData = m_cellData;
        // Cell data that already accepts this key is reused, so a resubscribe keeps the painted
        // chart instead of showing an empty cell.
        if (cellData == null || !cellData.accepts(key)) {
            cellData = new ChartCellData(record, key);
            m_cellData = cellData;
        }
        if (record != null) {
            record.subscribe(m_recordSource);
        }
        m_record = record;
        // Receivers get the cell right away, before any chart data arrives, and again after each
        // chart response.
        notifyReceivers(cellData);
        // The chart subscription comes last, so its responses find m_cellData already set.
        Control.getInstance().getSessionTracker().subscribe(key, null, false, Subscriber.QUOTE_DETAILS, m_chartProcessor);
    }

    @Override
    protected void onUnsubscribe(ContractSpec key) {
        // Stops the chart first, then the record subscription if one was made, and forgets the
        // record.
        Control.getInstance().getSessionTracker().unsubscribe(m_chartProcessor);
        ContractRecord record = m_record;
        if (record != null) {
            record.unsubscribe(m_recordSource);
            m_record = null;
        }
    }

    /**
     * The fields of the expanded row's record that the row shows with the chart.
     */
    protected FieldSet getFieldSet() {
        return EXPANDED_ROW_FIELDS;
    }

    private void pushCurrent() {
        ChartCellData cellData = m_cellData;
        // Nothing is pushed while no cell exists or the subscription is not running.
        if (cellData != null && isRunning()) {
            notifyReceivers(cellData);
        }
    }

    private void notifyReceivers(ChartCellData cellData) {
        // Each receiver gets its own copy, sharing the painted chart.
        ExpandedRowReceiver activity = m_activityReceiver;
        if (activity != null) {
            activity.onExpandedRowDataUpdate(new ChartCellData(cellData));
        }
        ExpandedRowReceiver fragment = m_fragmentReceiver;
        // When the activity and the fragment are the same object, it gets one update, not two.
        if (fragment != null && fragment != activity) {
            fragment.onExpandedRowDataUpdate(new ChartCellData(cellData));
        }
    }

    @Override
    public String toString() {
        return "ExpandedRowSubscription[" + getKey() + " of " + m_owner + "]";
    }
}
