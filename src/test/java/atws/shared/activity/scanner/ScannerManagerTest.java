package atws.shared.activity.scanner;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import alerts.FilterOption;
import alerts.ScannerCategory;
import alerts.ScannerProfile;
import alerts.ScannerSearchItem;
import atws.activity.image.StartupActivity;
import atws.activity.launcher.LauncherActivity;
import atws.activity.scanners.EditFiltersActivity;
import atws.app.ClientManager;

@RunWith(RobolectricTestRunner.class)
public class ScannerManagerTest {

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
    public void editScannerOpensTheFilterEditorAndReadsItsResult() {
        ScannerSearchItem scanner = new ScannerSearchItem(new ScannerProfile("Top gainers", "STK.US", "TOP_PERC_GAIN", null, new ArrayList<FilterOption>()), new ScannerCategory("STK.US"));
        Intent edit = ScannerManager.createIntentForInstrument(RuntimeEnvironment.getApplication(), scanner);
        // the editor answers with an EditFilterResult, which only the filter editor makes
        assertEquals(EditFiltersActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("STK.US", edit.getStringExtra("INSTRUMENT_CODE"));
        assertEquals("Top gainers", edit.getStringExtra("SCANNER_NAME"));

        Intent cloud = ScannerManager.createIntentForCloud(RuntimeEnvironment.getApplication(), "Mine", "{}");
        assertEquals(EditFiltersActivity.class.getName(), cloud.getComponent().getClassName());
        assertEquals("{}", cloud.getStringExtra("CCP_CLOUD_JSON_SCANNER"));

        Bundle filters = new Bundle();
        filters.putString("priceAbove", "5");
        filters.putString("volumeAbove", "10000");
        Parcel parcel = Parcel.obtain();
        parcel.writeString("Top gainers");
        parcel.writeString("NYSE");
        parcel.writeBundle(filters);
        parcel.setDataPosition(0);
        Intent result = new Intent().putExtra(EditScannerLogic.EditFilterResult.INTENT_EXTRA_KEY, new EditScannerLogic.EditFilterResult(parcel));
        List<FilterOption> parsed = ScannerManager.parseScanners(result);
        assertEquals(2, parsed.size());
        List<String> pairs = new ArrayList<String>();
        for (FilterOption o : parsed) {
            pairs.add(o.getKey() + "=" + o.getValue());
        }
        pairs.sort(null);
        assertEquals(Arrays.asList("priceAbove=5", "volumeAbove=10000"), pairs);
    }
}
