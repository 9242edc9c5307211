/*
 * Checks that SubscriptionManager.unsubscribeInactive subscribes an active forex chart a second
 * time. A contract record is filled from market data fields so that its sec type reads CASH. A
 * screen helper builds a ChartSubscription whose onSubscribedActive hook counts its calls. The
 * helper is resumed and then registered with SubscriptionManager, and the counter going from one
 * to two after the manager call shows the chart was subscribed again.
 */
package atws.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.control.ContractRecord;
import app.control.MarketDataCache;
import app.prompt.ContractSpec;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.DelegatingActivityHelper;
import atws.shared.activity.base.KeyParamSubscription;
import atws.shared.chart.ChartView;
import atws.shared.ui.table.QuoteColumnsCellTextTest;

/** SubscriptionManager.unsubscribeInactive, which a change of the FX precision setting runs (refreshAll). */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionManagerTest {

    /** A running chart of EUR.USD (sec type CASH, as its market data names it) is restarted: paused, then resumed. */
    @Test
    public void runningForexChartIsRestarted() throws Exception {
        MarketDataCache cache = new MarketDataCache();
        ContractSpec spec = new ContractSpec("12087792");
        ContractRecord record = cache.getOrCreate(spec, null, null);
        // The update helper from QuoteColumnsCellTextTest feeds tag=value pairs into the record;
        // the 6330 field is the one the next assert reads back as the sec type code.
        QuoteColumnsCellTextTest.update(cache, record, "6330=CASH", "6540=EUR.USD");
        assertEquals("CASH", record.getSecTypeCode());

        // A one-element array lets the anonymous subclass below change the count, since inner
        // classes capture only effectively final locals.
        int[] subscribes = {0};
        DelegatingActivityHelper<Activity, ContractSpec, ContractRecord> screen =
                new DelegatingActivityHelper<Activity, ContractSpec, ContractRecord>(new SubscriptionKey("forex chart")) {
            @Override
            protected KeyParamSubscription<Activity, ContractSpec, ContractRecord> createDelegate() {
                return new ChartSubscription<Activity>(this, true, ChartView.ChartMode.chartTrader) {
                    @Override
                    protected void onSubscribedActive() {
                        subscribes[0]++;
                    }

                    // Left empty, so unsubscribing runs no work of its own in this test.
                    @Override
                    protected void onUnsubscribe(ContractSpec key) {
                    }
                };
            }
        };
        // The key and record are set before resume, and the count is already 1 by the time the
        // helper is registered below.
        screen.getDelegate().setKeyAndParam(spec, record);
        screen.getDelegate().resume();
        SubscriptionManager.addSubscription(screen);
        assertEquals(1, subscribes[0]);

        // The count must reach 2 here, so this call has to fire the active hook of the running
        // chart once more.
        SubscriptionManager.unsubscribeInactive();
        assertEquals(2, subscribes[0]);
    }
}
