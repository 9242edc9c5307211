package atws.activity.trades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import atws.app.R;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.connection.Providers;

@RunWith(RobolectricTestRunner.class)
public class TradeDetailsActivityTest {

    @Before
    public void startApp() {
        Providers.setAppType(BaseTwsPlatform.ApplicationType.TwsApp); // the platform, as the launcher makes it
    }

    @Test
    public void tradeDetailsShowTheTappedTradeAndCloseOnBack() {
        Intent start = new Intent().putExtra("atws.trade.execId", "0000e0d5.6571.01.01")
                .putExtra("atws.trade.symbol", "IBM").putExtra("atws.trade.info", "NYSE")
                .putExtra("atws.trade.time", "20261212-15:30:00");
        TradeDetailsActivity activity = Robolectric.buildActivity(TradeDetailsActivity.class, start).setup().get();
        assertEquals("IBM", ((TextView) activity.findViewById(R.id.symbol)).getText().toString());
        assertEquals("NYSE", ((TextView) activity.findViewById(R.id.exchange)).getText().toString());

        activity.getTwsToolbar().getNavigationView().performClick();
        assertTrue(activity.isFinishing());
    }
}
