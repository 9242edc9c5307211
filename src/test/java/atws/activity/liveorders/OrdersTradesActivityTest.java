package atws.activity.liveorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.connection.Providers;
import atws.activity.selectcontract.ContractSearchFilter;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;

@RunWith(RobolectricTestRunner.class)
public class OrdersTradesActivityTest {

    @Before
    public void startApp() {
        Providers.setAppType(BaseTwsPlatform.ApplicationType.TwsApp); // the platform, as the launcher makes it
    }

    @Test
    public void symbolPickedInSearchFiltersOrdersAndTrades() {
        Intent start = new Intent().putExtra("from_nav_menu", true);
        ActivityController<OrdersTradesActivity> controller = Robolectric.buildActivity(OrdersTradesActivity.class, start).setup();
        OrdersTradesActivity activity = controller.get();
        activity.getTwsToolbar().getSearchView().performClick();
        Intent search = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(QueryContractActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(ContractSearchFilter.SelectTab.ORDERS_AND_TRADES, search.getSerializableExtra("atws.selectcontract.local_search_mode"));

        controller.pause().stop();
        Shadows.shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("atws.selectcontract.local_search_text", "IBM"));
        controller.restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("IBM", activity.getIntent().getStringExtra("atws.selectcontract.local_search_text"));
        assertEquals("IBM", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, activity.getTwsToolbar().getSearchView().getVisibility());
    }
}
