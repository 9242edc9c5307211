package atws.activity.scanners;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import atws.activity.launcher.LauncherActivity;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    @Test
    public void scannerOpensFromItsEntryWithItsList() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class, new Intent()
                .putExtra("BLOB", "Top % Gainers").putExtra("SCANNER_NAME", "TOP_PERC_GAIN")).setup().get();
        assertFalse(activity.isFinishing());
        assertNotNull(activity.getListView().getAdapter());
    }
}
