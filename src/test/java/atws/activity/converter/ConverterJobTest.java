package atws.activity.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.Spinner;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.currency.cache.CashBalance;
import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.chart.ChartView;

/**
 * The portfolio's "Convert currency" opens the converter, which shows the account's cash, the pair's rate and, below
 * its form, the pair's chart drawn from the server's bars; an amount previewed there shows the balances after it, and converted moves the cash, as the converter shows when opened again.
 * The user has two accounts: the converter shows the account chooser with the one chosen, whose rows name them; an
 * account picked there, or in close currencies' chooser, shows its cash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class ConverterJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void previewsAndConvertsEuroToDollarAtTheServersRate() {
        run.server.getState().cash("U7654321").put("USD", 25000.0);
        run.server.getState().cash("U7654321").put("EUR", 1200.0);
        run.server.getState().cash("U7654322").put("GBP", 90.0);
        run.login("a-jones", "pass123");
        PortfolioActivity portfolio = run.waitForScreen(PortfolioActivity.class, 20);
        ConverterActivity screen = open(portfolio);
        // EUR.USD last 1.0850; U7654321 (the first of a-jones' two accounts, in the chooser) holds 1200 EUR and 25000 USD
        assertEquals(List.of("A-JONES", "U7654321"), AppRun.texts(screen.findViewById(R.id.view_acc_holder)));
        run.waitFor(() -> AppRun.texts(screen.findViewById(R.id.currency_rate)).contains("1 EUR = 1.085 USD"), 20);
        assertEquals(List.of("Balance: 1200.0"), AppRun.texts(screen.findViewById(R.id.from_balance)));
        assertEquals(List.of("Balance: 25000.0"), AppRun.texts(screen.findViewById(R.id.to_balance)));
        // below the form, the pair's chart with its period tabs: EUR.USD's line through the 48 bars it asks for the screen's width
        String line = run.waitFor(() -> {
            ChartView chart = (ChartView) ((ViewGroup) screen.findViewById(R.id.chart_area)).getChildAt(0);
            if (chart.getWidth() > 0) {
                chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            String drawn = chart.getDrawable() instanceof BitmapDrawable
                    ? Shadows.shadowOf(((BitmapDrawable) chart.getDrawable()).getBitmap()).getDescription() : "";
            return drawn.contains("Point(") ? drawn.split("\n")[2] : null;
        }, 20);
        assertEquals(line, 48, line.split("Point\\(").length - 1);
        assertEquals(List.of("1D", "1W", "1Y"), AppRun.texts(screen.findViewById(R.id.chart_toolbar_tab)));
        // no texts of the slider's bar, nor of the alert that is not shown; the chooser's rows name the accounts
        List<String> shown = AppRun.texts(screen.getWindow().getDecorView());
        assertFalse(shown.toString(), shown.contains("Order edit s") || shown.contains("Don't show again") || shown.contains("Dismiss"));
        screen.findViewById(R.id.view_acc_holder).findViewById(R.id.acc_spinner).performClick();
        run.waitFor(() -> AppRun.dialog() != null && AppRun.texts(AppRun.dialog()).equals(List.of("U7654321", "U7654322")), 20);
        ShadowDialog.getLatestDialog().onBackPressed();

        // 1000 EUR sold at 1.085: the preview shows the balances before and after it
        ((CurrencyAmountEditor) screen.findViewById(R.id.from_amount_spinner)).setSelection("1000");
        run.idle();
        screen.findViewById(R.id.request_impact).performClick();
        run.waitFor(() -> AppRun.texts(screen.findViewById(R.id.impact_table)).equals(List.of("EUR", "1,200", "200", "USD", "25,000", "26,085")), 20);
        // the alert says what the conversion is sent as; Show more shows its second part
        String message = "A conversion is sent as a market order of the currency pair.";
        run.waitFor(() -> AppRun.texts(screen.findViewById(R.id.converter_alert)).equals(List.of(message, "Show more", "Don't show again", "Dismiss")), 20);
        screen.findViewById(R.id.show_more_btn).performClick();
        assertEquals(List.of(message, "It fills at the rate of the moment, so the amount you get may differ from the preview.", "Show less", "Don't show again",
                "Dismiss"), AppRun.texts(screen.findViewById(R.id.converter_alert)));
        // the slider transmits (once the paper account's notice is answered), the converter closes
        View slider = screen.findViewById(R.id.SliderTransmit);
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 1, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, slider.getWidth(), 1, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, slider.getWidth(), 1, 0));
        run.waitFor(() -> AppRun.dialog() != null ? (View) AppRun.dialog().findViewById(R.id.btn_ok) : null, 10).performClick();
        run.waitFor(() -> run.current() == portfolio, 20);

        ConverterActivity again = open(portfolio);
        run.waitFor(() -> AppRun.texts(again.findViewById(R.id.from_balance)).equals(List.of("Balance: 200.0")), 20);
        assertEquals(List.of("Balance: 26085.0"), AppRun.texts(again.findViewById(R.id.to_balance)));
        // dollars to euros, which only the EUR.USD pair links (the inverse way): the chart shows that pair still
        select(again.findViewById(R.id.from_currency_spinner), "USD");
        select(again.findViewById(R.id.to_currency_spinner), "EUR");
        run.waitFor(() -> AppRun.texts(again.findViewById(R.id.currency_rate)).toString().contains("1 USD = "), 20);
        assertNotNull(again.findViewById(R.id.chart_area));

        // U7654322 (3000 USD, 90 GBP) picked in the converter's own chooser: the server is told, the lists hold its cash
        pick(again.findViewById(R.id.view_acc_holder), "U7654322");
        run.waitFor(() -> {
            select(again.findViewById(R.id.from_currency_spinner), "GBP");
            return AppRun.texts(again.findViewById(R.id.from_balance)).equals(List.of("Balance: 90.0"));
        }, 20);
        // and close currencies, opened on U7654322, lists U7654321's euros once it is picked there
        again.onBackPressed();
        run.waitFor(() -> run.current() == portfolio, 20);
        run.pageItem(portfolio::configItemsList, "CloseCashPositions");
        CloseCurrenciesActivity close = run.waitForScreen(CloseCurrenciesActivity.class, 20);
        run.waitFor(() -> AppRun.find(AppRun.dialog(), "OK"), 20).performClick(); // the paper account's warning
        run.waitFor(() -> AppRun.find(close.getWindow().getDecorView(), "GBP"), 20);
        pick(close.findViewById(R.id.view_acc_holder), "U7654321");
        run.waitFor(() -> AppRun.find(close.getWindow().getDecorView(), "EUR") != null && AppRun.find(close.getWindow().getDecorView(), "GBP") == null, 20);
    }

    /** Picks the account in the chooser of the screen's account holder. */
    private void pick(View holder, String account) {
        holder.findViewById(R.id.acc_spinner).performClick();
        ((View) run.waitFor(() -> AppRun.find(AppRun.dialog(), account), 20).getParent()).performClick();
    }

    /** Opens the converter from the portfolio's page menu, where each empty currency row shows Select and a tap on it opens its list, and picks EUR to USD. */
    private ConverterActivity open(PortfolioActivity portfolio) {
        run.idle();
        for (PageConfigItem<?> item : portfolio.configItemsList()) {
            if ("Convert currency".equals(item.getTitle())) {
                item.getAction().run();
            }
        }
        ConverterActivity screen = run.waitFor(() -> run.current() instanceof ConverterActivity ? (ConverterActivity) run.current() : null, 20);
        run.waitFor(() -> AppRun.texts(screen.findViewById(R.id.currency_rate)).contains("Base currency USD"), 20);
        for (int[] row : new int[][] {{R.id.from_select, R.id.from_currency_spinner}, {R.id.to_select, R.id.to_currency_spinner}}) {
            View select = screen.findViewById(row[0]);
            assertEquals(List.of("Select"), AppRun.texts(select));
            AppRun.tap(screen.getWindow().getDecorView(), select); // the user's tap at the row's middle
            ListPopupWindow list = run.waitFor(() -> {
                ListPopupWindow shown = Shadows.shadowOf(screen.getApplication()).getLatestListPopupWindow();
                return shown != null && shown.isShowing() ? shown : null;
            }, 10);
            assertSame(screen.findViewById(row[1]), list.getAnchorView());
            list.dismiss();
        }
        select(screen.findViewById(R.id.from_currency_spinner), "EUR");
        select(screen.findViewById(R.id.to_currency_spinner), "USD");
        return screen;
    }

    private void select(Spinner spinner, String currency) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            Object item = spinner.getAdapter().getItem(i);
            if (item instanceof CashBalance && currency.equals(((CashBalance) item).getName())) {
                spinner.setSelection(i);
            }
        }
        run.idle();
    }
}
