package atws.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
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
import atws.shared.chart.AddStudyDialog;
import atws.shared.chart.ChartContainer;
import atws.shared.chart.ChartDataModel;
import atws.shared.chart.ChartView;
import chart.BaseBarRenderer;

/**
 * The chart of a contract's details: it leaves "Loading" and shows the bars that the stand-in made for the contract, the
 * earlier bars that a drag to its first bar asks for, those of another period when its tab is picked, and a study that the
 * user adds in the chart settings, in the full-screen chart, whose header shows the last, that the user then leaves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class ChartJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void detailsChartShowsBarsPeriodsAndStudies() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        Activity details = BookTraderJobTest.openDetails(run, "AAPL"); // AAPL's row opens its details, with its chart
        ChartView chart = ((ChartContainer) ((ContractDetailsActivity2) details).getChartPaintCallback()).getChartView();
        run.waitFor(() -> chart.getVisibility() == View.VISIBLE, 15); // the chart shows instead of the toolbar's loading text
        assertFalse(AppRun.texts(details.getWindow().getDecorView()).contains("Loading 5min bars…"));
        // a touch on the chart's right edge: its crosshair shows the last bar, which closes at AAPL's last
        List<String> drawn = crosshair(chart, chart.getWidth() - 2, "CLOSE");
        assertEquals(drawn.toString(), "190.25", drawn.get(drawn.indexOf("CLOSE") + 1));
        assertTrue(drawn.toString(), drawn.containsAll(List.of("HIGH", "LOW", "OPEN")));
        // AAPL trades higher at the server: the chart's ticks bring the last bar's close up to it
        run.server.getState().contracts.get(265598).last = 191.10;
        drawn = crosshair(chart, chart.getWidth() - 2, "191.10");
        assertEquals(drawn.toString(), "191.10", drawn.get(drawn.indexOf("CLOSE") + 1));

        // the user drags the chart to the right: at its first bar the chart asks the server for the 60 bars before it, and
        // so on; the drags go back more than two such pages (ten hours of 5-minute bars) before the first bar
        long first = parse(crosshair(chart, 2, "CLOSE").get(0));
        run.waitFor(() -> first - parse(drag(chart).get(0)) > 10 * 3600_000L, 15);

        // the period tabs offer the bar sizes of AAPL's chart capabilities; "1 Day" shows the daily bars
        assertTrue(AppRun.texts(details.getWindow().getDecorView()).containsAll(List.of("5 Minutes", "1 Hour", "1 Day")));
        ((View) AppRun.find(details.getWindow().getDecorView(), "1 Day").getParent().getParent()).performClick();
        drawn = crosshair(chart, chart.getWidth() - 2, " 00:00"); // the last one: today's, closing at AAPL's last
        assertEquals(drawn.toString(), "191.10", drawn.get(drawn.indexOf("CLOSE") + 1));

        // the chart settings (page menu): the server's first study is preselected; the user adds Momentum and removes
        // the preselected one
        run.pageItem(((ContractDetailsActivity2) details)::configItemsList, "ChartSettings");
        View settings = dialog(ChartDataModel.class);
        run.waitFor(() -> AppRun.find(settings, "Simple Moving Average"), 10);
        assertNotNull(AppRun.find(settings, "Candle")); // the chart types by their names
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
        // its header shows AAPL's last
        run.waitFor(() -> AppRun.texts(full.getWindow().getDecorView()).contains("191.10"), 15);
        drawn = crosshair(fullChart, fullChart.getWidth() - 2, "MOM(5)");
        assertFalse(drawn.toString(), drawn.contains("SMA(10)"));
        assertTrue(drawn.toString(), drawn.get(drawn.indexOf("MOM(5)") + 1).matches("-?\\d+\\.\\d\\d"));
        assertTrue(drawn.toString(), drawn.containsAll(List.of("Buy", "Sell"))); // the chart trader's lines draw on it
        // a pane's axis takes the same step from its range given low first (as the volume pane's is) as high first: 2000
        // for a volume up to 9000 in 150 px of 20 px labels, not a label for each unit
        assertEquals(2000, BaseBarRenderer.calculateNiceStep(150, 0, 9000, 20, 1));
        assertEquals(2000, BaseBarRenderer.calculateNiceStep(150, 9000, 0, 20, 1));
        // back from the full-screen chart: the details screen shows again, with its chart
        full.onBackPressed();
        run.waitForScreen(ContractDetailsActivity2.class, 10);
        crosshair(chart, chart.getWidth() - 2, "CLOSE");
    }

    /** Touches the chart at x and draws it until its crosshair labels hold the text. */
    private List<String> crosshair(ChartView chart, int x, String text) {
        return run.waitFor(() -> {
            chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, chart.getHeight() / 2, 0));
            Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
            chart.draw(canvas);
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < Shadows.shadowOf(canvas).getTextHistoryCount(); i++) {
                texts.add(Shadows.shadowOf(canvas).getDrawnTextEvent(i).text);
            }
            return texts.stream().anyMatch(t -> t.endsWith(text)) ? texts : null;
        }, 15);
    }

    /** Lifts the finger from the crosshair, drags the chart from its left edge to its right one, and reads its left edge. */
    private List<String> drag(ChartView chart) {
        int y = chart.getHeight() / 2;
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the crosshair has shown
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 10; x < chart.getWidth(); x += 20) {
            chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, chart.getWidth() - 10, y, 0));
        run.idle();
        return crosshair(chart, 2, "CLOSE");
    }

    /** The time of a crosshair's date label ("12/31 23:55"), in the year before now. */
    private static long parse(String label) {
        try {
            int year = Calendar.getInstance().get(Calendar.YEAR);
            SimpleDateFormat format = new SimpleDateFormat("yyyy MM/dd HH:mm", Locale.US);
            long time = format.parse(year + " " + label).getTime();
            return time > System.currentTimeMillis() ? format.parse(year - 1 + " " + label).getTime() : time;
        } catch (ParseException e) {
            throw new AssertionError(label, e);
        }
    }

    /** The view of the shown dialog of the type. */
    private View dialog(Class<?> type) {
        return run.waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(d -> type.isInstance(d) && d.isShowing())
                .map(d -> d.getWindow().getDecorView()).findFirst().orElse(null), 10);
    }
}
