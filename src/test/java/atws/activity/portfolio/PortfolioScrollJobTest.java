package atws.activity.portfolio;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.State;

/** Scrolling down a long portfolio shows the positions scrolled to with the values that the server sends for them then. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class PortfolioScrollJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void scrollingDownShowsTheValuesOfTheRowsScrolledTo() {
        // 59 more positions, ZZ01 .. ZZ59 (sorted after TSLA): ZZ45 holds 45 at 10.00, last 12.00
        State state = run.server.getState();
        for (int i = 1; i < 60; i++) {
            state.addContract(new State.Contract(900000 + i, String.format("ZZ%02d", i), "STK", "SMART", "USD", "ZZ " + i, 12.00));
            state.addPosition("U1234567", 900000 + i, i, 10.00);
        }
        run.login(AppRun.USER, AppRun.PASSWORD);
        PortfolioActivity screen = run.waitForScreen(PortfolioActivity.class, 20);
        RecyclerView list = screen.findViewById(R.id.portfolio_list);
        run.waitFor(() -> AppRun.texts(list).contains("AAPL"), 20);
        // the user drags the list up, a screen at a time, past the rows that the first snapshot valued, until ZZ45's row
        // (the 48th) shows, then waits for its values (a row scrolled to shows them once the server's reply comes)
        run.waitFor(() -> {
            if (lastShown(list) < 48) {
                drag(list);
            }
            List<String> rows = AppRun.texts(list);
            int at = rows.indexOf("ZZ45");
            return at >= 5 && rows.subList(at - 5, at + 1).equals(List.of("45", "12.00", "540.00", "10.00", "90.00", "ZZ45"));
        }, 30);
        // past the last row, the P&L intro tells when the daily P&L resets (the setting's default: the rolling time zone)
        run.waitFor(() -> {
            boolean shown = AppRun.texts(list).contains("Daily P&L now resets at the close of each market.");
            if (!shown) {
                drag(list);
            }
            return shown;
        }, 30);
    }

    /** The adapter position of the last row that shows on the list (the header is 0, ZZ45 48). */
    private static int lastShown(RecyclerView list) {
        int last = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getTop() < list.getHeight()) {
                last = Math.max(last, list.getChildAdapterPosition(row));
            }
        }
        return last;
    }

    /** A finger drawn up the list, from its bottom to its top. */
    public static void drag(RecyclerView list) {
        long now = SystemClock.uptimeMillis();
        int x = list.getWidth() / 2;
        int bottom = list.getHeight() - 5;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bottom, 0));
        for (int y = bottom - 20; y > 5; y -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now += 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // the finger rests at the top, then lifts: the list stops there (Robolectric's velocity tracker reads moves, not the lift's time)
        list.dispatchTouchEvent(MotionEvent.obtain(now, now += 500, MotionEvent.ACTION_MOVE, x, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
    }
}
