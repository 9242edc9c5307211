/*
 * Checks that SuppressibleDialog's "don't show again" box stores the chosen option under the
 * dialog's tag, and that a later dialog with that tag is suppressed even after storage is read
 * again. restart clears the user, shared and application settings singletons and initialises app
 * storage again, so a choice can only survive through the preferences. The second test shows that
 * an unticked box stores nothing, and that a dialog built with false as its fourth argument is
 * never suppressed.
 */
package atws.shared.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import atws.shared.persistent.AppPersistentStorage;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

@RunWith(RobolectricTestRunner.class)
public class SuppressibleDialogTest {

    /** A new process: the storage is read again from the preferences; no user is logged in. */
    private static void restart() {
        // All of these singletons are cleared before init, so no cached value is left over from
        // the previous "process".
        UserPersistentStorage.resetInstance();
        SharedPersistentStorage.destroyInstance();
        ApplicationSettings.instance = null;
        AppPersistentStorage.init(RuntimeEnvironment.getApplication());
    }

    private static SuppressibleDialog show(Activity activity, List<String> options, List<String> selected, Runnable onOk) {
        // Every dialog here uses the tag "FutureRollMsgState", the key its choice is stored under
        // in getTaggedData, as the second test shows by writing to it directly.
        SuppressibleDialog dialog = new SuppressibleDialog(activity, 72, "FutureRollMsgState", true, false);
        dialog.showOptions(options, null, onOk, new SuppressibleDialog.OptionListener() {
            @Override
            public void onOptionSelected(String option) {
                selected.add(option);
            }
        });
        dialog.show();
        return dialog;
    }

    @Test
    public void dontShowAgainKeepsTheChoiceAcrossRestarts() {
        restart();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> selected = new ArrayList<>();
        int[] runs = {0};
        Runnable onOk = () -> runs[0]++;
        // The list must be mutable because showOptions reorders it in place, as the assert on
        // options shows.
        List<String> options = new ArrayList<>(List.of("Yes|s", "No"));
        SuppressibleDialog dialog = show(activity, options, selected, onOk);
        assertFalse(dialog.isSuppressed());
        ViewGroup buttons = dialog.getButtonContainer();
        View yes = null;
        View no = null;
        // Finds the buttons by their text; the "|s" suffix does not appear on the Yes button.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View b = buttons.getChildAt(i);
            if ("Yes".equals(((android.widget.Button) b).getText().toString())) yes = b;
            if ("No".equals(((android.widget.Button) b).getText().toString())) no = b;
        }
        // options with "s" are put last and stay visible when "don't show again" is ticked
        assertEquals(List.of("No", "Yes|s"), options);
        // Ticking the box changes the buttons' visibility at once, before any click.
        dialog.dontShowAgainBox.setChecked(true);
        assertEquals(View.GONE, no.getVisibility());
        assertEquals(View.VISIBLE, yes.getVisibility());
        // The click runs onOk once, reports "Yes" to the listener and closes the dialog once the
        // main looper has run.
        yes.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, runs[0]);
        assertEquals("Yes", selected.get(0));
        assertFalse(dialog.isShowing());

        // After a reload, a dialog with the same tag is suppressed and is never shown.
        restart();
        SuppressibleDialog again = show(activity, new ArrayList<>(List.of("Yes|s", "No")), selected, onOk);
        assertTrue(again.isSuppressed());
        assertFalse(again.isShowing());
        assertEquals("Yes", selected.get(selected.size() - 1));
    }

    @Test
    public void withoutTheBoxTickedNothingIsStored() {
        restart();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> selected = new ArrayList<>();
        // The default options are copied because showOptions may reorder the list; the last button
        // is then clicked with the box unticked.
        SuppressibleDialog dialog = show(activity, new ArrayList<>(SuppressibleDialog.defaultOptions), selected, null);
        dialog.getButtonContainer().getChildAt(dialog.getButtonContainer().getChildCount() - 1).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        restart();
        // Nothing was stored, so a fresh dialog after the restart is not suppressed.
        assertFalse(new SuppressibleDialog(activity, 72, "FutureRollMsgState", true, false).isSuppressed());
        // a dialog without the box is never suppressed, whatever is stored
        AbstractSuppressibleDialog.getStorage().getTaggedData().put("FutureRollMsgState", "OK");
        // Storing "OK" directly under the tag is enough for a dialog with the box to count as
        // suppressed.
        assertTrue(new SuppressibleDialog(activity, 72, "FutureRollMsgState", true, false).isSuppressed());
        assertFalse(new SuppressibleDialog(activity, 72, "FutureRollMsgState", false, false).isSuppressed());
    }
}
