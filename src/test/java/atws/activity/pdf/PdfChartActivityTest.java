package atws.activity.pdf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import atws.activity.launcher.LauncherActivity;
import atws.app.R;

@RunWith(RobolectricTestRunner.class)
public class PdfChartActivityTest {

    @Test
    public void chartScreenOpensWithItsCalloutOverlay() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Robolectric.buildActivity(PdfContractActivity.class).setup(); // the chart is opened from it
        PdfChartActivity activity = Robolectric.buildActivity(PdfChartActivity.class,
                new Intent().putExtra("atws.intent.expiry", "20270115")).setup().get();
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.pdf_chart_overlay) instanceof ChartCalloutView);
    }
}
