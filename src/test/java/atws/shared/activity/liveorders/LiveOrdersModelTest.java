package atws.shared.activity.liveorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.prompt.ContractSpec;
import atws.activity.image.StartupActivity;
import atws.activity.launcher.LauncherActivity;
import atws.app.ClientManager;
import atws.shared.R;
import atws.shared.localization.AppResources;

@RunWith(RobolectricTestRunner.class)
public class LiveOrdersModelTest {

    @Before
    public void startApp() {
        // the app's start: the launcher makes the client, the startup screen the platform
        if (ClientManager.getInstance() != null) {
            return;
        }
        Intent startup = Shadows.shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get()).getNextStartedActivity();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Robolectric.buildActivity(StartupActivity.class, startup).setup();
    }

    @Test
    public void contractOrdersListTellsItsListenersOfChanges() {
        // as the contract details screen makes it
        LiveOrdersModel orders = new LiveOrdersModel(new ContractSpec("265598"), new ArrayList<Integer>()) {
            @Override
            public String getEmptyText() {
                return AppResources.getString(R.string.NO_ORDERS);
            }
        };
        orders.getConfig().setShowHeader(true);
        orders.getConfig().setShowFooter(false);
        assertEquals(AppResources.getString(R.string.NO_ORDERS), orders.getHeader());
        assertNull(orders.getFooter());
        assertEquals("265598", orders.getDataModel().getSpecString());

        final AtomicInteger calls = new AtomicInteger();
        Runnable listener = calls::incrementAndGet;
        orders.addChangeListener(listener);
        ShadowLooper.idleMainLooper();
        assertEquals(1, calls.get());
        orders.notifyRowChanged(0);
        int afterChange = calls.get();
        assertTrue(afterChange > 1);
        orders.removeChangeListener(listener);
        orders.notifyRowsChanged();
        assertEquals(afterChange, calls.get());

        orders.subscribe();
        assertEquals(true, orders.isSubscribed());
        orders.unsubscribe();
        assertEquals(false, orders.isSubscribed());
    }
}
