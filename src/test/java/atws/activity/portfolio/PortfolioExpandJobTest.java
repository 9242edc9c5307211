package atws.activity.portfolio;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.view.View;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.shared.chart.ChartView;

/**
 * A tap on a portfolio row expands it: the row shows the small chart of the position's contract, drawn from the stand-in's bars;
 * a tap on the expanded row opens the contract's details, which the trade button's sheet then lists as recently viewed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class PortfolioExpandJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void expandingARowShowsItsChart() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        View list = run.waitForScreen(PortfolioActivity.class, 20).findViewById(R.id.portfolio_list);
        View row = run.waitFor(() -> AppRun.find(list, "AAPL"), 20);
        while (row.getId() != R.id.row_fixed) {
            row = (View) row.getParent();
        }
        row.performClick();
        ChartView chart = (ChartView) row.findViewById(R.id.chart);
        // the chart draws its line into its bitmap: one point a bar, 100 bars of AAPL
        String drawn = run.waitFor(() -> {
            chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
            return chart.isShown() && chart.getDrawable() instanceof BitmapDrawable
                    ? Shadows.shadowOf(((BitmapDrawable) chart.getDrawable()).getBitmap()).getDescription() : null;
        }, 20);
        String line = drawn.split("\n")[2];
        assertEquals(line, 100, line.split("Point\\(").length - 1);

        row.performClick();
        ContractDetailsActivity2 details = run.waitForScreen(ContractDetailsActivity2.class, 20);
        run.waitFor(() -> AppRun.texts(details.getWindow().getDecorView()).containsAll(List.of("AAPL APPLE INC", "190.25", "Long 100")), 20);
        // back on the portfolio, the trade button's sheet lists AAPL among the recently viewed contracts, by its symbol
        details.finish();
        PortfolioActivity portfolio = run.waitForScreen(PortfolioActivity.class, 20);
        portfolio.findViewById(R.id.quick_trade_button).performClick();
        DialogFragment launchpad = run.waitFor(() -> (DialogFragment) portfolio.getSupportFragmentManager().findFragmentByTag("trade_launchpad"), 20);
        View recents = launchpad.getDialog().findViewById(R.id.recents_list);
        assertEquals("AAPL", run.waitFor(() -> AppRun.texts(recents).isEmpty() ? null : AppRun.texts(recents).get(0), 20).trim());
    }
}
