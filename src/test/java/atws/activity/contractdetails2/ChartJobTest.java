package atws.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.booktrader.BookTraderJobTest;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.chart.FullScreenChartActivity;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.chart.AddStudyDialog;
import atws.shared.chart.ChartContainer;
import atws.shared.chart.ChartDataModel;
import atws.shared.chart.ChartView;

/**
 * The chart of a contract's details: it leaves "Loading" and shows the bars that the stand-in made for the contract, those
 * of another period when its tab is picked, and a study that the user adds in the chart settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class ChartJobTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    @Test
    public void detailsChartShowsBarsPeriodsAndStudies() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        Activity details = BookTraderJobTest.openDetails(run, "AAPL"); // AAPL's row opens its details, with its chart
        ChartView chart = ((ChartContainer) ((ContractDetailsActivity2) details).getChartPaintCallback()).getChartView();
        run.waitFor(() -> chart.getVisibility() == View.VISIBLE, 15); // the chart shows instead of the toolbar's loading text
        assertFalse(AppRun.texts(details.getWindow().getDecorView()).contains("Loading 5min bars…"));
        // a touch on the chart's right edge: its crosshair shows the last bar, which closes at AAPL's last
        List<String> drawn = crosshair(chart, "CLOSE");
        assertEquals(drawn.toString(), "190.25", drawn.get(drawn.indexOf("CLOSE") + 1));
        assertTrue(drawn.toString(), drawn.containsAll(List.of("HIGH", "LOW", "OPEN")));
        // AAPL trades higher at the server: the chart's ticks bring the last bar's close up to it
        run.server.getState().contracts.get(265598).last = 191.10;
        drawn = crosshair(chart, "191.10");
        assertEquals(drawn.toString(), "191.10", drawn.get(drawn.indexOf("CLOSE") + 1));

        // the period tabs offer the bar sizes of AAPL's chart capabilities; "1 Day" shows the daily bars
        assertTrue(AppRun.texts(details.getWindow().getDecorView()).containsAll(List.of("5 Minutes", "1 Hour", "1 Day")));
        ((View) AppRun.find(details.getWindow().getDecorView(), "1 Day").getParent().getParent()).performClick();
        drawn = crosshair(chart, " 00:00"); // the last one: today's, closing at AAPL's last
        assertEquals(drawn.toString(), "191.10", drawn.get(drawn.indexOf("CLOSE") + 1));

        // the chart settings (page menu): the server's first study is preselected; the user adds Momentum and removes
        // the preselected one
        for (Object item : ((ContractDetailsActivity2) details).configItemsList()) {
            if ("ChartSettings".equals(((PageConfigItem<?>) item).getKey())) {
                ((PageConfigItem<?>) item).getAction().run();
            }
        }
        View settings = dialog(ChartDataModel.class);
        run.waitFor(() -> AppRun.find(settings, "Simple Moving Average"), 10);
        AppRun.find(settings, "Chart studies").performClick();
        settings.findViewById(R.id.add_study).performClick();
        View add = dialog(AddStudyDialog.class);
        AppRun.find(add, "Sorted").performClick(); // all studies, not by group
        ((View) AppRun.find(add, "Momentum").getParent()).performClick();
        run.waitFor(() -> AppRun.find(settings, "Momentum"), 10);
        ((View) AppRun.find(settings, "Simple Moving Average").getParent()).performLongClick();
        AppRun.find(settings, "Remove").performClick();
        assertFalse(AppRun.texts(settings).contains("Simple Moving Average"));
        AppRun.find(settings, "OK").performClick();
        // the changed settings open the full-screen chart, asked with the study: its crosshair shows the study's line
        // with the value that the server worked out
        FullScreenChartActivity full = run.waitForScreen(FullScreenChartActivity.class, 15);
        ChartView fullChart = ((ChartContainer) full.getChartPaintCallback()).getChartView();
        run.waitFor(() -> fullChart.getVisibility() == View.VISIBLE && fullChart.getWidth() > 0, 15);
        drawn = crosshair(fullChart, "MOM(5)");
        assertFalse(drawn.toString(), drawn.contains("SMA(10)"));
        assertTrue(drawn.toString(), drawn.get(drawn.indexOf("MOM(5)") + 1).matches("-?\\d+\\.\\d\\d"));
    }

    /** Touches the chart's right edge and draws it until its crosshair labels hold the text. */
    private List<String> crosshair(ChartView chart, String text) {
        return run.waitFor(() -> {
            chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, chart.getWidth() - 2, chart.getHeight() / 2, 0));
            Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
            chart.draw(canvas);
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < Shadows.shadowOf(canvas).getTextHistoryCount(); i++) {
                texts.add(Shadows.shadowOf(canvas).getDrawnTextEvent(i).text);
            }
            return texts.stream().anyMatch(t -> t.endsWith(text)) ? texts : null;
        }, 15);
    }

    /** The view of the shown dialog of the type. */
    private View dialog(Class<?> type) {
        return run.waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(d -> type.isInstance(d) && d.isShowing())
                .map(d -> d.getWindow().getDecorView()).findFirst().orElse(null), 10);
    }
}
