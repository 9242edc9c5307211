package atws.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import atws.activity.links.AboutLinksActivity;
import atws.activity.pdf.ChartData;
import atws.activity.pdf.PdfChartActivity;
import atws.activity.pdf.PdfChartView;
import atws.activity.pdf.PdfContractActivity;
import atws.activity.pdf.PdfContractController;
import atws.activity.pdf.PdfIntroActivity;
import atws.activity.pdf.PdfStrategiesActivity;
import pdf.PdfColId;
import pdf.PdfOrderData;
import pdf.StrategyItem;
import pdf.StrategyResults;

/**
 * The README's start of the probability lab build: the app starts from its launcher with DEV_BUILD stored (as a build
 * of the lab has it), the user closes the lab's intro, asks for a symbol's expiries (first with no symbol), sees the
 * lab's About list the server's links, picks an expiry, sees the price distribution at it (its Strategies first says to
 * set a custom forecast), drags the chart to change his forecast, and opens the strategies for it.
 * Each screen that opens is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LabStartTest.LabBuild.class, shadows = ShadowDialogs.class)
public class LabStartTest {

    /** The app with DEV_BUILD stored before it starts. */
    public static class LabBuild extends TwsApp {
        @Override
        public void onCreate() {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("DEV_BUILD", true).commit();
            super.onCreate();
        }
    }

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void symbolExpiryDistributionDragAndStrategies() {
        PdfIntroActivity intro = run.start(PdfIntroActivity.class);
        run.waitFor(() -> intro.getPageCount() == 4, 20); // the intro's pages, from the app's web site
        assertEquals("Done", ((Button) intro.findViewById(R.id.done)).getText().toString());
        intro.findViewById(R.id.done).performClick();
        Activity lab = run.waitForScreen(PdfContractActivity.class, 20);
        lab.findViewById(R.id.next_btn).performClick();
        assertEquals("Enter symbol", ShadowToast.getTextOfLatestToast());

        ((EditText) lab.findViewById(R.id.symbol)).setText("MSFT");
        lab.findViewById(R.id.next_btn).performClick();
        Spinner expiries = (Spinner) lab.findViewById(R.id.date);
        run.waitFor(() -> expiries.getCount() == 3 && AppRun.dialog() == null, 40);
        System.out.println("screen: " + AppRun.describe(lab) + " expiries " + PdfContractController.getInstance().getContracts());
        Shadows.shadowOf(lab).clickMenuItem(R.id.about); // the lab's About lists the server's links
        run.waitFor(() -> run.current() instanceof AboutLinksActivity && AppRun.texts(run.current().getWindow().getDecorView()).contains("Probability lab guide"), 20);
        run.current().onBackPressed();
        run.waitFor(() -> run.current() == lab, 20);
        expiries.setSelection(1);
        String expiry = PdfContractController.getInstance().getContracts().get(1).getExpiry();
        lab.findViewById(R.id.next_btn).performClick();

        PdfChartActivity chart = run.waitForScreen(PdfChartActivity.class, 20);
        PdfContractController controller = PdfContractController.getInstance();
        PdfOrderData market = run.waitFor(controller::getDetails, 20);
        run.idle();
        System.out.println("screen: " + AppRun.describe(chart));
        assertEquals(expiry, controller.getSelectedSymbol());
        assertEquals(30, market.getExchange().split(" ").length);
        assertNull(market.getPrice()); // no custom forecast yet
        assertFalse(chart.findViewById(R.id.custom_forecast).isShown());
        assertTrue(AppRun.texts(chart.getWindow().getDecorView()).containsAll(List.of("Back", "Strategies")));
        chart.findViewById(R.id.header_to_right_of_label).performClick(); // before a custom forecast: set one first
        assertTrue(AppRun.texts(run.waitFor(AppRun::dialog, 20)).contains("To see strategies, first set a custom forecast: drag the distribution on the chart."));
        AppRun.find(AppRun.dialog(), "OK").performClick();

        // the user drags the chart body up from the bottom of its middle: a smaller volatility
        PdfChartView view = (PdfChartView) chart.findViewById(R.id.pdf_chart_area);
        run.waitFor(() -> view.getWidth() > 0, 20);
        assertTrue(chart.findViewById(R.id.mkt_forecast).getHeight() > 0); // the market forecast row has its room below the chart
        List<String> labels = new ArrayList<>();
        List<Float> barTops = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) { // the device's draw pass
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
                super.drawText(text, x, y, paint);
            }

            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                if (paint.getColor() == PdfChartView.COLOR_DARK_MAGENTA) {
                    barTops.add(top);
                }
                super.drawRect(left, top, right, bottom, paint);
            }
        });
        // before a touch the chart shows its percent axis, and the bell's bars stand below the plot's top
        Rect area = view.getChartRect();
        assertTrue(labels.toString(), labels.containsAll(List.of("1%", "5%", "9%")));
        assertTrue(barTops.toString(), barTops.size() == 30 && Collections.min(barTops) > 0 && Collections.max(barTops) < area.height());
        long t = SystemClock.uptimeMillis();
        touch(view, t, MotionEvent.ACTION_DOWN, area.centerX(), area.bottom - 5);
        touch(view, t + 100, MotionEvent.ACTION_MOVE, area.centerX(), area.bottom - area.height() / 4f);
        touch(view, t + 200, MotionEvent.ACTION_MOVE, area.centerX(), area.bottom - area.height() / 2f);
        touch(view, t + 300, MotionEvent.ACTION_UP, area.centerX(), area.bottom - area.height() / 2f);
        PdfOrderData custom = run.waitFor(() -> controller.getDetails() != null && controller.getDetails().getPrice() != null
                ? controller.getDetails() : null, 20);
        run.idle();
        System.out.println("screen: " + AppRun.describe(chart));
        assertTrue(custom.getPrice() + " after " + market.getTheta(), custom.getPrice() < market.getTheta());
        assertTrue(chart.findViewById(R.id.custom_forecast).isShown());

        chart.findViewById(R.id.header_to_right_of_label).performClick();
        PdfStrategiesActivity strategies = run.waitForScreen(PdfStrategiesActivity.class, 20);
        StrategyResults forecast = run.waitFor(controller::getForecast, 20);
        StrategyItem best = forecast.getItems().get(0);
        run.waitFor(() -> AppRun.texts(strategies.findViewById(R.id.pdf_strategies_list)).contains(best.getValue(PdfColId.strategy)), 20);
        assertTrue(AppRun.texts(strategies.getWindow().getDecorView()).containsAll(List.of("Back", "Reset")));
        // the first strategy's row opens with its profit at the expiry
        assertEquals(best.getKey(), run.waitFor(controller::getPositions, 20).getConid());
        System.out.println("screen: " + AppRun.describe(strategies) + " strategies " + forecast.getItems());

        // the strategies' reset (Yes) goes back to the contract screen, where Back asks before it leaves the app
        strategies.findViewById(R.id.header_to_right_of_label).performClick();
        run.waitFor(() -> AppRun.find(AppRun.dialog(), "Yes"), 20).performClick();
        run.waitFor(() -> run.current() == lab, 20);
        lab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run.waitFor(() -> AppRun.find(AppRun.dialog(), "Exit application?"), 20);
    }

    /** A bar that has no custom forecast ends in an empty field ("strike|market|"): the distribution is still built from it. */
    @Test
    public void barWithoutCustomForecast() {
        ChartData chart = new ChartData("95|120| 100|400|250", 2, 1, 1);
        assertEquals(2, chart.getBars().length);
        assertEquals(1.2, chart.getBars()[0].getMarketPdf(), 1e-9);
        assertNull(chart.getBars()[0].getCustomPdfScaled());
    }

    private static void touch(View view, long time, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }
}
