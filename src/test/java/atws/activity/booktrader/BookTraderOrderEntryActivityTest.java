package atws.activity.booktrader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.order.OrderRulesResponse;
import app.order.QuoteCache;
import atws.activity.launcher.LauncherActivity;
import atws.app.R;
import messages.MessageProxy;

@RunWith(RobolectricTestRunner.class)
public class BookTraderOrderEntryActivityTest {

    @Test
    public void newOrderScreenShowsItsOrderButtons() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // the book trader opens this screen once the contract's order rules are cached
        QuoteCache.putConfig("8314:SMART", OrderRulesResponse.fromMessage(new MessageProxy("35=c\u00016500=100\u00016497=300\u00016414=0\u00016614=0.01\u0001")));
        BookTraderOrderEntryActivity activity = Robolectric.buildActivity(BookTraderOrderEntryActivity.class, new Intent()
                .putExtra("atws.act.contractdetails.orderSide", 'B')
                .putExtra("atws.activity.conidExchange", "8314:SMART")
                .putExtra("atws.activity.secType", "STK")
                .putExtra("atws.activity.booktrader.basePrice", "150.25")
                .putExtra("atws.activity.booktrader.toolId", "IBM")).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.simple_order_buttons_container).getVisibility());
        assertEquals(activity.getString(R.string.BUY) + " " + activity.getString(R.string.LIMIT),
                ((Button) activity.findViewById(R.id.button_trade_limit)).getText().toString());
    }
}
