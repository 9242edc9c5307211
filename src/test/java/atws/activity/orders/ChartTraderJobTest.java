package atws.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowInstrumentation;

import atws.activity.booktrader.BookTraderJobTest;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.shared.chart.ChartContainer;
import atws.shared.chart.ChartView;
import standin.State;

/**
 * The user opens MSFT's limit order ticket, swipes its chart trader open from the ticket's edge, drags the limit price's line
 * down on its chart and transmits the order with the price picked there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w360dp-h740dp")
public class ChartTraderJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void priceDraggedOnTheChartIsTheOrdersLimit() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // the user works the phone by touch
        run.login(AppRun.USER, AppRun.PASSWORD);
        Activity details = BookTraderJobTest.openDetails(run, "microsoft", "Stock", "MSFT SMART", "410.10");
        run.waitFor(() -> details.findViewById(R.id.btn_buy).getVisibility() == View.VISIBLE, 15);
        details.findViewById(R.id.btn_buy).performClick();
        OrderEditActivity ticket = run.waitForScreen(OrderEditActivity.class, 20);
        // the chart trader's edge shows beside the limit order's rows; the user swipes it over them
        View pane = ticket.findViewById(R.id.sliding_right);
        run.waitFor(() -> pane.isShown() && pane.getLeft() > 0, 20);
        View panel = ticket.findViewById(R.id.sliding_panel);
        int y = panel.getHeight() / 2;
        touch(panel, MotionEvent.ACTION_DOWN, pane.getLeft() + 10, y);
        for (int x = pane.getLeft(); x > 0; x -= 20) {
            touch(panel, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(panel, MotionEvent.ACTION_UP, 0, y);
        run.waitFor(() -> pane.getLeft() < pane.getWidth() / 4, 20);
        // its chart shows MSFT's bars (their picture) with the order's limit price line
        ChartPriceSelectFragment<?> trader = (ChartPriceSelectFragment<?>) ticket.getSupportFragmentManager().findFragmentById(R.id.chart_price_select);
        ChartView chart = ((ChartContainer) trader.getChartPaintCallback()).getChartView();
        ShadowCanvas drawn = run.waitFor(() -> {
            ShadowCanvas canvas = draw(chart);
            return chart.isShown() && chart.getDrawable() != null && canvas != null && text(canvas, "Limit price") != null ? canvas : null;
        }, 20);
        float lineY = text(drawn, "Limit price").y;
        // the user drags the line down a fifth of the chart: the ticket's limit price follows it
        touch(chart, MotionEvent.ACTION_DOWN, chart.getWidth() / 2f, lineY);
        for (int dy = 10; dy <= chart.getHeight() / 5; dy += 10) {
            touch(chart, MotionEvent.ACTION_MOVE, chart.getWidth() / 2f, lineY + dy);
        }
        touch(chart, MotionEvent.ACTION_UP, chart.getWidth() / 2f, lineY + chart.getHeight() / 5f);
        Double picked = run.waitFor(() -> (Double) ticket.dataHolder().getLimitPrice() < 410.0 ? (Double) ticket.dataHolder().getLimitPrice() : null, 20);
        String price = String.format(Locale.US, "%.2f", picked);
        assertEquals(price, ((TextView) ticket.findViewById(R.id.LmtPriceEditor)).getText().toString());
        assertNotNull(text(draw(chart), price)); // the line's label shows it too
        // transmitted, the order reaches the server with that price
        OrderEditActivityTest.slide(ticket);
        State state = run.server.getState();
        State.Order placed = run.waitFor(() -> state.orders.values().stream().findFirst().orElse(null), 20);
        assertEquals("B LIMIT " + picked, placed.side + " " + placed.type + " " + placed.limit);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Draws the chart as the screen does; null until it has a size. */
    private static ShadowCanvas draw(ChartView chart) {
        if (chart.getWidth() == 0 || chart.getHeight() == 0) {
            return null;
        }
        Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        return Shadows.shadowOf(canvas);
    }

    private static ShadowCanvas.TextHistoryEvent text(ShadowCanvas canvas, String text) {
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            if (canvas.getDrawnTextEvent(i).text.equals(text)) {
                return canvas.getDrawnTextEvent(i);
            }
        }
        return null;
    }
}
