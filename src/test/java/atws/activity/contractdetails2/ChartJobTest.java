package atws.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import atws.activity.quotes.QuotesActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.chart.ChartContainer;
import atws.shared.chart.ChartView;

/** The chart of a contract's details: it leaves "Loading" and shows the bars that the stand-in made for the contract. */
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
    public void detailsChartShowsTheContractsBars() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        run.waitFor(() -> run.current().findViewById(R.id.nav_menu_nav_view) != null, 20);
        ((NavigationView) run.current().findViewById(R.id.nav_menu_nav_view)).getMenu().performIdentifierAction(1, 0);
        QuotesActivity quotes = run.waitForScreen(QuotesActivity.class, 20);
        for (Object item : quotes.configItemsList()) {
            if ("AddInstrument".equals(((PageConfigItem<?>) item).getKey())) {
                ((PageConfigItem<?>) item).getAction().run();
            }
        }
        QueryContractActivity search = run.waitForScreen(QueryContractActivity.class, 20);
        EditText editor = (EditText) search.findViewById(R.id.EditTextContractSelect);
        editor.setText("AAPL");
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ((View) run.waitFor(() -> AppRun.find(search.getWindow().getDecorView(), "Stock"), 15).getParent()).performClick();
        Activity select = run.waitFor(() -> run.current() != search ? run.current() : null, 15);
        run.waitFor(() -> AppRun.find(select.getWindow().getDecorView(), "AAPL SMART"), 15).performClick();
        run.waitFor(() -> run.current() == quotes, 15);
        View row = run.waitFor(() -> AppRun.find(quotes.getWindow().getDecorView(), "190.25"), 15);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick(); // AAPL's row opens its details, with its chart
        Activity details = run.waitFor(() -> run.current() != quotes ? run.current() : null, 15);
        ChartView chart = ((ChartContainer) ((ContractDetailsActivity2) details).getChartPaintCallback()).getChartView();
        run.waitFor(() -> chart.getVisibility() == View.VISIBLE, 15); // the chart shows instead of the toolbar's loading text
        assertFalse(AppRun.texts(details.getWindow().getDecorView()).contains("Loading 5min bars…"));
        // a touch on the chart's right edge: its crosshair shows the last bar, which closes at AAPL's last
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, chart.getWidth() - 2, chart.getHeight() / 2, 0));
        List<String> drawn = run.waitFor(() -> {
            Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
            chart.draw(canvas);
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < Shadows.shadowOf(canvas).getTextHistoryCount(); i++) {
                texts.add(Shadows.shadowOf(canvas).getDrawnTextEvent(i).text);
            }
            return texts.contains("CLOSE") ? texts : null;
        }, 10);
        assertEquals(drawn.toString(), "190.25", drawn.get(drawn.indexOf("CLOSE") + 1));
        assertTrue(drawn.toString(), drawn.containsAll(List.of("HIGH", "LOW", "OPEN")));
    }
}
