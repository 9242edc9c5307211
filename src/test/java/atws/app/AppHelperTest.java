/*
 * Posts work to AppHelper from a second thread and checks that isIdle is true at the start, false
 * once the work is posted, and true again after the main looper runs it.
 */
package atws.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Work posted to the executor from another thread keeps it busy until the main thread has run it. */
@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

    @Test
    public void busyUntilPostedWorkRuns() throws Exception {
        AppHelper helper = new AppHelper();
        // Draining the main looper first means only the post below can count as pending work.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.isIdle());
        AtomicBoolean ran = new AtomicBoolean();
        Thread poster = new Thread(() -> helper.post(() -> ran.set(true)));
        poster.start();
        // Joining makes sure post has returned before isIdle is checked.
        poster.join();
        assertFalse(helper.isIdle());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran.get());
        assertTrue(helper.isIdle());
    }
}
