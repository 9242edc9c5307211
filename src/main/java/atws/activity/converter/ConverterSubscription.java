/*
 * Runs chart data for the converter screen through a ConverterChartDataSource delegate in
 * converter chart mode, and tracks the current ContractRecord and a RecordDispatcher. The
 * dispatcher is added to the record while subscribed and sends updates to the attached host, which
 * must implement RecordListener. setRecord moves the dispatcher to a new record and subscribes the
 * chart to that record's chart key. The delegate picks and stores the converter's own chart
 * period.
 */
package atws.activity.converter;

import app.core.AppLog;

import atws.activity.base.ActivityHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.DelegatingActivityHelper;
import atws.shared.activity.base.KeyParamSubscription;
import atws.shared.chart.ChartPeriodHelper;
import atws.shared.chart.ChartView;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.recordupdate.RecordDispatcher;
import atws.shared.recordupdate.RecordListener;

import app.control.ContractRecord;
import app.prompt.ContractSpec;

import chart.CapabilityMap;
import chart.ChartType;
import chart.TimeSeriesKey;

import study.PanDirection;

import java.util.List;

public class ConverterSubscription extends DelegatingActivityHelper<ConverterActivity, ContractSpec, ContractRecord> {

    private ContractRecord m_record;
    private RecordDispatcher m_chartListener;

    public RecordDispatcher getChartListener() {
        return m_chartListener;
    }

    public void setChartListener(RecordDispatcher l) {
        m_chartListener = l;
    }

    /**
     * The cast holds because createDelegate always builds a ConverterChartDataSource, which is a
     * ChartSubscription.
     */
    ChartSubscription getChartSubscription() {
        return (ChartSubscription) getDelegate();
    }

    ConverterSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    protected KeyParamSubscription<ConverterActivity, ContractSpec, ContractRecord> createDelegate() {
        return new ConverterChartDataSource(this);
    }

    private static class ConverterChartDataSource extends ChartSubscription<ConverterActivity> {

        ConverterChartDataSource(DelegatingActivityHelper subscription) {
            super(subscription, true, ChartView.ChartMode.converter);
        }

        /**
         * The period is the stored converter period, or the general chart period when that is
         * empty; the general one is then saved as the converter period. It is used only if the
         * pair's capabilities list it, otherwise the last listed span is used. Example: stored "X"
         * with spans ["A","B"] gives "B". The orth option also needs the capability map to be
         * root.
         */
        @Override
        public TimeSeriesKey buildChartKey() {
            String acp = getParam().getConid();
            CapabilityMap cm = getParam().getCapabilities();
            boolean orthAvailable = ApplicationSettings.instance.isChartOrth() && cm.isRoot();
            String chartSymbol = cm.primaryName(acp);
            List<String> allSupportedTimeSpans = cm.namesFor(acp);

            // show last span or previously stored if still available
            String storedTimeSeries = ApplicationSettings.instance.getConverterChartPeriod();
            if (AppLog.isEmptySequence(storedTimeSeries)) {
                // Fall back to the general chart period
                storedTimeSeries = ApplicationSettings.instance.getChartPeriod();
                saveTimeSeries(storedTimeSeries);
            }
            String selectedTimeSpan = (AppLog.isEmptySequence(storedTimeSeries) || !allSupportedTimeSpans.contains(storedTimeSeries))
                    ? allSupportedTimeSpans.get(allSupportedTimeSpans.size() - 1) : storedTimeSeries;
            return new TimeSeriesKey(getKey(), chartSymbol, selectedTimeSpan, null, ChartType.LINE, null, null, null,
                    orthAvailable, ChartPeriodHelper.isBarSizeSupported(acp), PanDirection.NONE);
        }

        /**
         * The key's label becomes the stored converter period, so the next buildChartKey starts
         * from it. Empty labels are ignored.
         */
        @Override
        protected void saveSubscriptionSettings(TimeSeriesKey key) {
            String label = key.getLabel();
            if (AppLog.isNotEmpty(label)) {
                ApplicationSettings.instance.setConverterChartPeriod(label);
            }
        }

        @Override
        protected void saveTimeSeries(String selectedTimeSpan) {
            if (AppLog.isNotEmpty(selectedTimeSpan)) {
                ApplicationSettings.instance.setConverterChartPeriod(selectedTimeSpan);
            }
        }
    }

    /**
     * The host becomes the dispatcher's listener, and the record source is set only when a record
     * is already known. This happens before the base attach runs.
     */
    @Override
    protected void onAttachBase(ActivityHost a) {
        if (m_chartListener != null) {
            m_chartListener.setListener((RecordListener) a);
            if (m_record != null) {
                m_chartListener.setRecordSource(m_record);
            }
        }
        super.onAttachBase(a);
    }

    /**
     * Clearing the listener stops record updates from reaching a host that is being unbound.
     */
    @Override
    protected void onUnbindBaseHook(ActivityHost a) {
        if (m_chartListener != null) {
            m_chartListener.setListener(null);
        }
        super.onUnbindBaseHook(a);
    }

    @Override
    protected void onSubscribed() {
        // The dispatcher is attached before the base subscription starts, so the record's first
        // updates can reach it.
        attachChartListener();
        super.onSubscribed();
    }

    @Override
    protected void onUnsubscribe() {
        detachChartListener();
        super.onUnsubscribe();
    }

    private void attachChartListener() {
        if (m_record != null && m_chartListener != null) {
            m_record.addDispatcher(m_chartListener);
        }
    }

    private void detachChartListener() {
        if (m_record != null && m_chartListener != null) {
            m_record.removeDispatcher(m_chartListener);
        }
    }

    /**
     * Passing the same record object does nothing. Otherwise the dispatcher leaves the old record
     * before joining the new one, so updates never come from both.
     */
    public void setRecord(ContractRecord record) {
        if (m_record != record) {
            detachChartListener();
            m_record = record;
            attachChartListener();
            getChartSubscription().subscribe(m_record.getChartKey(), record);
        }
    }
}
