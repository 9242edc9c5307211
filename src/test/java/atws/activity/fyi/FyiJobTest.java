package atws.activity.fyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.shared.fyi.FyiSettingsOverlay;
import atws.shared.gcm.GcmRegistrationService;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.component.RangeSeekBarFloat;
import standin.FyiHandlers;

/**
 * The server holds two unread FYIs for the user: after the login the toolbar's FYI button shows, and it opens the latest with its
 * type's disclaimer; the older one tapped opens with its own, and Accept shows its text;
 * its settings (the FYI screen's configure button) turn its type off, drag the margin cushion's upper threshold and turn push off,
 * which the server and the device keep: the settings opened again show them so; push, which the run can't have, turned on shows why,
 * and the statements' account management link asks first in privacy mode, which the user keeps on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class FyiJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void unreadFyiShows() {
        run.server.getState().fyis.add(0, new FyiHandlers.Fyi("F0", "TR", 1764900000L, "Trade confirmation available", "Your MSFT trade is confirmed."));
        ApplicationSettings.instance.setPrivacyMode(true);
        run.login(AppRun.USER, AppRun.PASSWORD);
        Activity portfolio = run.waitForScreen(PortfolioActivity.class, 20);
        View button = run.waitFor(() -> {
            View view = portfolio.findViewById(R.id.fyi_icon);
            return view != null && view.isShown() ? view : null;
        }, 20);
        button.performClick();
        Activity fyis = run.waitForScreen(NotificationActivity.class, 20);
        run.waitFor(() -> AppRun.texts(fyis.getWindow().getDecorView()).contains("Statements are for information only."), 20);
        assertTrue(AppRun.texts(fyis.getWindow().getDecorView()).contains(" FYIs (2)"));
        ListView list = (ListView) fyis.findViewById(R.id.fyi_list_view);
        int older = list.getPositionForView(run.waitFor(() -> AppRun.find(list, "Trade confirmation available"), 20));
        list.performItemClick(list.getChildAt(older - list.getFirstVisiblePosition()), older, list.getItemIdAtPosition(older));
        run.waitFor(() -> AppRun.texts(list).contains("Confirmations are subject to the final trade report."), 20);
        AppRun.find(list, "Accept").performClick();
        run.waitFor(() -> AppRun.texts(list).contains("Your MSFT trade is confirmed."), 20);
        fyis.findViewById(R.id.configure).performClick();
        FyiSettingsActivity settings = run.waitForScreen(FyiSettingsActivity.class, 20);
        CheckBox statements = (CheckBox) run.waitFor(() -> AppRun.find(settings.getWindow().getDecorView(), "PM"), 20);
        assertTrue(statements.isChecked());
        statements.setChecked(false);
        // the margin cushion's slider stands at the user's 10..30 of its 0..50; its upper thumb dragged to 40 shows 40.0 in the bubble
        RangeSeekBarFloat cushion = slider(settings);
        assertEquals(10f, cushion.getSelectedMinValue(), 0);
        assertEquals(30f, cushion.getSelectedMaxValue(), 0);
        run.idle();
        float thumb = settings.getResources().getDimensionPixelSize(R.dimen.seek_thumb_width);
        float from = thumb * 1.5f + 0.6f * (cushion.getWidth() - 2 * thumb);
        float to = thumb * 1.5f + 0.8f * (cushion.getWidth() - 2 * thumb);
        cushion.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 1, 0));
        cushion.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, 1, 0));
        FyiSettingsOverlay overlay = settings.findViewById(R.id.fyi_settings_overlay);
        Canvas canvas = new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888));
        overlay.draw(canvas);
        assertEquals("40.0", Shadows.shadowOf(canvas).getDrawnTextEvent(0).text);
        cushion.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, 1, 0));
        ((CompoundButton) AppRun.find(settings.getWindow().getDecorView(), "Push notifications")).setChecked(false);
        settings.getTwsToolbar().getNavigationView().performClick();
        run.waitFor(() -> run.current() == fyis && run.server.getState().fyiTypesOff.contains("PM")
                && "10.0|40.0".equals(run.server.getState().fyiThresholds.get("MR")), 20);
        fyis.findViewById(R.id.configure).performClick();
        Activity again = run.waitFor(() -> run.current() instanceof FyiSettingsActivity && run.current() != settings ? run.current() : null, 20);
        CheckBox shown = (CheckBox) run.waitFor(() -> AppRun.find(again.getWindow().getDecorView(), "PM"), 20);
        assertFalse(shown.isChecked());
        assertEquals(40f, slider(again).getSelectedMaxValue(), 0);
        // push can't be had in the run: turned on again, the switch stays off and the reason shows
        CompoundButton pushAgain = (CompoundButton) AppRun.find(again.getWindow().getDecorView(), "Push notifications");
        assertFalse(pushAgain.isChecked());
        pushAgain.setChecked(true);
        assertFalse(pushAgain.isChecked());
        assertTrue(AppRun.texts(again.getWindow().getDecorView()).contains(GcmRegistrationService.getStatus().getMessage()));
        // the statements' account management link asks first, in privacy mode
        AppRun.find(again.getWindow().getDecorView(), "Statement delivery in Account Management").performClick();
        String warning = again.getString(R.string.PRIVACY_MODE_WARNING_ACCOUNT_MANAGEMENT);
        run.waitFor(() -> AppRun.dialog() != null && AppRun.texts(AppRun.dialog()).contains(warning), 20);
    }

    private static RangeSeekBarFloat slider(Activity settings) {
        View label = AppRun.find(settings.getWindow().getDecorView(), "CUSHION");
        ViewGroup sections = (ViewGroup) label.getParent();
        return (RangeSeekBarFloat) sections.getChildAt(sections.indexOfChild(label) + 1);
    }
}
