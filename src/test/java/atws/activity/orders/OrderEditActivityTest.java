package atws.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.order.OrderType2;
import app.order.TimeInForce;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.activity.booktrader.BookTraderJobTest;
import atws.shared.activity.orderparam.OrderEntryDataHolder;
import standin.State;

/**
 * The user opens the order ticket of a contract from its details, enters a large limit order (typing its quantity, picking its type
 * and a good-till-cancelled TIF, switching outside RTH on, on the ticket's rows), slides it to the server stand-in and answers the
 * server's warning by transmitting it. Then he places a market-if-touched order with the trigger price typed on its row. The phone's
 * screen scrolls the rows above the transmit bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w360dp-h740dp")
public class OrderEditActivityTest {

    @Rule
    public final AppRun run = new AppRun();

    /** Logs in (unless a screen shows), opens AAPL's ticket from its details' Buy, sets the size and the limit price on their rows' wheels and presses preview; returns once the preview is answered. */
    public static OrderEditActivity enter(AppRun run, double size, double limit) {
        if (run.current() == null) {
            run.login(AppRun.USER, AppRun.PASSWORD);
        }
        Activity details = BookTraderJobTest.openDetails(run, "apple");
        run.waitFor(() -> details.findViewById(R.id.btn_buy).getVisibility() == View.VISIBLE, 15);
        details.findViewById(R.id.btn_buy).performClick();
        OrderEditActivity ticket = run.waitForScreen(OrderEditActivity.class, 20);
        OrderEntryDataHolder order = ticket.dataHolder();
        run.waitFor(order::hasOrderRules, 20);
        order.applyOrderType(OrderType2.LIMIT, false);
        wheel(run, ticket, R.id.QtyDropDown, String.valueOf((long) size));
        String limitText = String.format(Locale.US, "%.2f", limit);
        assertEquals(limitText, wheel(run, ticket, R.id.LmtPriceDropDown, limitText)); // the wheel's field shows the price typed, not its ticks
        ticket.findViewById(R.id.ButtonPreview).performClick();
        run.waitFor(() -> ticket.dataHolder().getPreviewPrice() != null || ShadowDialog.getLatestDialog() != null, 20);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ticket;
    }

    /**
     * Slides the transmit slider (of a changed order: the modify slider) to its end and answers the paper account warning if
     * the slide showed it (a message that the ticket re-shows meanwhile may be on top of it).
     */
    public static void slide(OrderEditActivity ticket) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View slider = ticket.findViewById(ticket.findViewById(R.id.SliderTransmit).getVisibility() == View.VISIBLE ? R.id.SliderTransmit
                : R.id.SliderTransmitModify);
        int shown = ShadowDialog.getShownDialogs().size();
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 1, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, slider.getWidth(), 1, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, slider.getWidth(), 1, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (Dialog warning : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            if (warning.isShowing() && warning.findViewById(R.id.btn_ok) != null) {
                warning.findViewById(R.id.btn_ok).performClick();
                return;
            }
        }
    }

    @Test
    public void marketableLimitOrderIsPlacedAndFilled() {
        OrderEditActivity ticket = enter(run, 1001, 191.5);
        String equityAfter = text(ticket, R.id.equity_post_trade_id);
        assertEquals("1001 191.50 191691.50 5.01 191696.51", text(ticket, R.id.QtyEditor) + " " + text(ticket, R.id.LmtPriceEditor) + " "
                + text(ticket, R.id.amount_value_id) + " " + text(ticket, R.id.commission_value_id) + " " + text(ticket, R.id.total_value_id));
        assertEquals("[U1234567, Account]", AppRun.texts(ticket.findViewById(R.id.LinearLayoutAccHolder)).toString()); // his one account, not <ALL>, on its labelled row
        assertFalse(ticket.findViewById(R.id.loading_label_elipsis_id).isShown()); // the preview answered: its loading dots are gone
        // the quantity row scrolls with the others, the transmit slider shows below them: both have a height on the phone
        assertTrue(ticket.findViewById(R.id.LinearLayoutQtyHolder).getHeight() > 0 && ticket.findViewById(R.id.SliderTransmit).getHeight() > 0);
        // the ticket shows the price rows of the order type picked: a limit order's limit price, a stop order's stop price, a
        // market-if-touched order's trigger price, a market order's none (nor a trailing amount)
        assertEquals(List.of("STOP false true false false", "MARKET false false false false", "MIT false false false true", "LIMIT true false false false"),
                List.of(rows(run, ticket, OrderType2.STOP), rows(run, ticket, OrderType2.MARKET), rows(run, ticket, OrderType2.MIT),
                        rows(run, ticket, OrderType2.LIMIT)));
        pick(run, ticket, R.id.SpinnerTIF, TimeInForce.GTC.getDisplayName());
        assertTrue(AppRun.texts(ticket.getWindow().getDecorView()).containsAll(List.of("Limit", "Good till cancel"))); // the rows name type and TIF
        tap(run, ticket, R.id.SpinnerTIF); // the TIF list's outside RTH switch
        ListView tifs = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < tifs.getAdapter().getCount(); i++) {
            View orth = tifs.getAdapter().getView(i, null, tifs).findViewById(R.id.SpinnerCheckBox);
            if (orth != null) {
                ((CompoundButton) orth).setChecked(true);
            }
        }
        ShadowDialog.getLatestDialog().dismiss();
        slide(ticket);
        run.waitFor(() -> AppRun.describe(ticket).contains("The order value 191691.50 is above 100000.00"), 20);
        assertTrue(run.server.getState().orders.isEmpty());
        AppRun.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Transmit").performClick();
        State state = run.server.getState();
        State.Order placed = run.waitFor(() -> state.orders.isEmpty() ? null : state.orders.values().iterator().next(), 20);
        assertEquals("U1234567 B 1001.0 LIMIT 191.5 GTC 1 Filled", placed.account + " " + placed.side + " " + placed.quantity + " " + placed.type
                + " " + placed.limit + " " + placed.tif + " " + placed.fields.get(6383) + " " + placed.status);
        run.waitFor(() -> AppRun.texts(ticket.getWindow().getDecorView()).contains("Order status"), 20);
        assertEquals(View.GONE, ticket.findViewById(R.id.SliderTransmit).getVisibility());
        // the user turns the device: the filled order's ticket comes back with its rows read-only (the size's wheel doesn't open)
        ticket.recreate();
        OrderEditActivity turned = run.waitFor(() -> run.current() != ticket ? (OrderEditActivity) run.current() : null, 20);
        run.waitFor(() -> turned.dataHolder().hasOrderRules() && "1001".equals(text(turned, R.id.QtyEditor)), 20);
        Dialog shown = ShadowDialog.getLatestDialog();
        turned.findViewById(R.id.QtyDropDown).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertSame(shown, ShadowDialog.getLatestDialog());
        // the fill booked its cash: the next preview's equity is the one its preview showed after it (less its commission in cents)
        turned.finish();
        OrderEditActivity next = enter(run, 1, 191.5);
        assertEquals(equityAfter, text(next, R.id.equity_current_id));
        // a tap on the quantity field (it takes the focus) keeps its value; the quantity typed there (and Done) is the order's
        EditText quantity = (EditText) next.findViewById(R.id.QtyEditor);
        quantity.requestFocus();
        assertEquals("1", quantity.getText().toString());
        quantity.setText("7");
        quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("7 7.0", quantity.getText() + " " + next.dataHolder().getQuantity());
        // a market-if-touched order: the trigger typed on its labelled row goes to the server with the order
        pick(run, next, R.id.SpinnerOType, OrderType2.MIT.getName());
        assertTrue(AppRun.texts(next.findViewById(R.id.LinearLayoutTriggerHolder)).contains("Trigger price"));
        wheel(run, next, R.id.TriggerPriceDropDown, "189.40");
        slide(next);
        State.Order touched = run.waitFor(() -> state.orders.values().stream().filter(o -> "MIT".equals(o.type)).findFirst().orElse(null), 20);
        assertEquals("7.0 189.4", touched.quantity + " " + touched.stop);
        // a preview refused (the limit price emptied: Invalid price), the price typed again: one Preview tap shows the figures and
        // the transmit slider, and the order goes
        next.finish();
        OrderEditActivity mended = enter(run, 2, 191.5);
        mended.findViewById(R.id.ButtonPreview).performClick(); // folds the preview that enter showed
        EditText limit = (EditText) mended.findViewById(R.id.LmtPriceEditor);
        limit.requestFocus();
        limit.setText("");
        mended.findViewById(R.id.ButtonPreview).performClick();
        run.waitFor(() -> AppRun.describe(mended).contains("Invalid price"), 20);
        AppRun.find(AppRun.dialog(), "OK").performClick();
        limit.setText("191.40");
        limit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        mended.findViewById(R.id.ButtonPreview).performClick();
        run.waitFor(() -> mended.dataHolder().getPreviewPrice() != null, 20);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("true 382.80", mended.findViewById(R.id.SliderTransmit).isShown() + " " + text(mended, R.id.amount_value_id));
        slide(mended);
        State.Order mendedOrder = run.waitFor(() -> state.orders.values().stream().filter(o -> o.quantity == 2).findFirst().orElse(null), 20);
        assertEquals("LIMIT 191.4", mendedOrder.type + " " + mendedOrder.limit);
    }

    /** The order type picked on the ticket's order type row, then whether its limit price, stop price, trailing amount and trigger price rows show. */
    private static String rows(AppRun run, OrderEditActivity ticket, OrderType2 type) {
        pick(run, ticket, R.id.SpinnerOType, type.getName());
        return type.getApiName() + " " + ticket.findViewById(R.id.LinearLayoutLimitHolder).isShown() + " "
                + ticket.findViewById(R.id.LinearLayoutStopHolder).isShown() + " " + ticket.findViewById(R.id.LinearLayoutTrailingHolder).isShown()
                + " " + ticket.findViewById(R.id.LinearLayoutTriggerHolder).isShown();
    }

    /** Taps a row's control once it takes a tap: it has no click listener while the row only shows its value. */
    private static void tap(AppRun run, OrderEditActivity ticket, int control) {
        run.waitFor(() -> ticket.findViewById(control).hasOnClickListeners(), 20);
        ticket.findViewById(control).performClick();
    }

    /** Taps a row's drop-down to open its wheel, types the value in the wheel's field and taps the wheel's item that shows it; returns the field's text. */
    static String wheel(AppRun run, OrderEditActivity ticket, int dropDown, String value) {
        tap(run, ticket, dropDown);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        EditText field = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_wheel);
        field.setText(value);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        View item = AppRun.find(ShadowDialog.getLatestDialog().findViewById(R.id.layout_wheel_holder), value);
        while (!item.hasOnClickListeners()) { // a tap on the item's text reaches the item
            item = (View) item.getParent();
        }
        item.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return field.getText().toString();
    }

    /** Opens the drop-down of a ticket's row by its control and picks the item shown with the given name. */
    static void pick(AppRun run, OrderEditActivity ticket, int control, String name) {
        tap(run, ticket, control);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (AppRun.texts(items.getAdapter().getView(i, null, items)).contains(name)) {
                items.performItemClick(null, i, i);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(OrderEditActivity ticket, int id) {
        return ((TextView) ticket.findViewById(id)).getText().toString();
    }
}
