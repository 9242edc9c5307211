/*
 * Shows a line chart for a currency pair inside a holder view. startChart finds the pair's
 * contract record, gives it to the ConverterSubscription, and builds a ChartContainer. After the
 * next layout pass and a posted step, it attaches the chart subscription, sizes the chart and
 * subscribes. stopChart and destroyChartAdapter undo this, and m_chartAdapter being null tells the
 * deferred steps to stop. Market data for the record reaches updateFromRecord through a
 * RecordDispatcher that the subscription keeps across fragment instances.
 */
package atws.activity.converter;

import fields.FieldIds;
import fields.FieldSet;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.core.AppLog;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.chart.ChartContainer;
import atws.shared.chart.ChartHost;
import atws.shared.chart.ChartView;
import atws.shared.recordupdate.RecordDispatcher;
import atws.shared.recordupdate.RecordListener;

import app.control.Control;
import app.control.ContractRecord;
import app.currency.cache.CurrencyPair;
import app.prompt.ContractSpec;

import chart.CapabilityMap;

public class ConverterChartFragment extends BaseFragment<ConverterSubscription> implements ChartSubscription.ChartPaintProvider, RecordListener {

    /**
     * Only last and close price updates are dispatched to this fragment.
     */
    private static final FieldSet MKT_FLAGS = new FieldSet(FieldIds.LAST_PRICE, FieldIds.CLOSE_PRICE);

    private ContractRecord m_record;
    private ConverterSubscription m_subscription;
    private ChartContainer m_chartAdapter;
    private ViewGroup m_chartHolder;
    private CapabilityMap m_chartCapabilities;

    /**
     * Lets a caller supply the subscription; otherwise getSubscription creates one on first use.
     */
    public void setSubscription(ConverterSubscription subscription) {
        m_subscription = subscription;
    }

    private ChartSubscription getChartSubscription() {
        return getSubscription().getChartSubscription();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // The dispatcher is stored on the subscription and created only once, so a recreated
        // fragment reuses the existing one.
        if (getSubscription().getChartListener() == null) {
            RecordDispatcher disp = new RecordDispatcher(this, MKT_FLAGS);
            getSubscription().setChartListener(disp);
        }
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.converter_chart, container, false);
        m_chartHolder = (ViewGroup) view.findViewById(R.id.chart_holder);
        return view;
    }

    @Override
    public ConverterSubscription getSubscription() {
        if (m_subscription == null) {
            BaseSubscription.SubscriptionKey key = createSubscriptionKey();
            m_subscription = new ConverterSubscription(key);
        }
        return m_subscription;
    }

    /**
     * A null pair stops the chart. A pair whose record is the same object as the current one
     * leaves the running chart untouched; any other record replaces it.
     */
    public void startChart(final CurrencyPair pair) {
        AppLog.warn("ConverterChartFragment.startChart() acp=" + pair);
        if (pair == null) {
            stopChart();
        } else {
            String acp = pair.getConid();
            ContractSpec spec = new ContractSpec(acp);
            ContractRecord chartRecord = Control.getInstance().getRecord(spec);
            AppLog.warn(" record=" + chartRecord);
            if (m_record != chartRecord) {
                stopChart();

                m_record = chartRecord;
                getSubscription().setRecord(m_record);

                final ChartSubscription chartSubscription = getChartSubscription();
                m_chartAdapter = new ChartContainer(getActivity(), m_chartHolder, false,
                        chartSubscription, ChartView.ChartMode.converter, m_record);
                View view = m_chartAdapter.getLayout();

                m_chartHolder.addView(view);
                // The chart waits for a layout pass so the holder has a real size. The listener
                // removes itself, so this runs once per chart.
                m_chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        m_chartHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // stopChart may have run before layout; it nulls m_chartAdapter, and
                        // nothing more is done.
                        if (m_chartAdapter == null) {
                            return;
                        }
                        m_chartHolder.requestLayout();
                        // Posting runs the rest after the requested layout. The repeated null
                        // check also guards m_record, because stopChart clears both.
                        m_chartHolder.post(new Runnable() {
                            @Override
                            public void run() {
                                if (m_chartAdapter == null) {
                                    return;
                                }
                                ChartSubscription ch = getChartSubscription();
                                // The fragment is attached before sizing and subscribing, so the
                                // chart subscription has its paint host (getChartPaintCallback)
                                // when data starts arriving.
                                ch.onFragmentAttached(ConverterChartFragment.this);
                                updateChartSize();
                                ch.subscribe(m_record.getContractSpec(), m_record);
                            }
                        });
                    }
                });
            }
        }
    }

    private void stopChart() {
        if (m_record != null) {
            ChartSubscription cs = getChartSubscription();
            if (cs != null) {
                // The key is marked obsolete when leaving a record; this method clears m_record.
                cs.unsubscribeObject(m_record.getContractSpec(), true);
            }
            m_record = null;
        }
        destroyChartAdapter();
    }

    /**
     * Width comes from the holder. Height is the scroll view height minus the disclaimer and the
     * order_edit_buttons view; the fragment's own height is only logged. Example: scroll 1200,
     * disclaimer 100 and buttons 150 give 950. Without a ct_scroll view the size is not set.
     */
    void updateChartSize() {
        if (m_chartAdapter == null) {
            return;
        }
        int w = m_chartHolder.getWidth();
        AppLog.info("ConverterChartFragment.updateChartSize chartHolder: width=" + w + "; height=" + m_chartHolder.getHeight());
        FragmentActivity a = getActivity();
        View scroll = a.findViewById(R.id.ct_scroll);

        if (scroll != null) {
            int scroll_height = scroll.getHeight();
            View disclaimer = scroll.findViewById(R.id.disclaimer_text);
            int disclaimer_height = disclaimer.getHeight();
            int ccf_height = scroll.findViewById(R.id.converter_chart_fragment).getHeight();
            int slider_height = a.findViewById(R.id.order_edit_buttons).getHeight();
            int h = scroll_height - disclaimer_height - slider_height;
            AppLog.info(" scrollHeight=" + scroll_height + "; disclaimerHeight=" + disclaimer_height + "; fragmentHeight=" + ccf_height + "; sliderHeight=" + slider_height + " => height=" + h);
            m_chartAdapter.setChartSize(w, h);
        }
    }

    /**
     * Holder views are always removed. Detaching from the chart subscription and destroying the
     * container happen only when a container exists.
     */
    private void destroyChartAdapter() {
        m_chartHolder.removeAllViews();
        if (m_chartAdapter != null) {
            ChartSubscription chart = getChartSubscription();
            if (chart != null) {
                chart.onFragmentDetached(this);
            }
            m_chartAdapter.destroy();
            m_chartAdapter = null;
        }
    }

    @Override
    protected void onDestroyGuarded() {
        destroyChartAdapter();
        super.onDestroyGuarded();
    }

    /**
     * Null while no chart is shown.
     */
    @Override
    public ChartHost getChartPaintCallback() {
        return m_chartAdapter;
    }

    /**
     * Data is pushed only while a container exists. The refresh runs when the capabilities object
     * changes by reference, not on every update.
     */
    @Override
    public void updateFromRecord(ContractRecord record) {
        ChartContainer chartAdapter = m_chartAdapter;
        if (chartAdapter != null) {
            chartAdapter.setChartData(record);
            // the chart is built from the record's chart capabilities, which come with its market data
            if (m_chartCapabilities != record.getCapabilities()) {
                m_chartCapabilities = record.getCapabilities();
                getChartSubscription().refreshChart();
            }
        }
    }
}
