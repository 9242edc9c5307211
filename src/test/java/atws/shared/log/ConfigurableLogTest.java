/*
 * Checks that DefaultLog filters by the LOG_DEBUG and LOG_INFO settings, by overriding both of its
 * write paths so that they record into a list.
 */
package atws.shared.log;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import atws.shared.persistent.ApplicationSettings;

/** With debug logging off and info logging on, a debug line is dropped and an info message is written. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurableLogTest {

    @Test
    public void debugOffInfoOnWritesOnlyInfo() {
        // The flags are set on ApplicationSettings.instance, which init must create first.
        ApplicationSettings.init(RuntimeEnvironment.getApplication());
        ApplicationSettings.instance.putBoolean("LOG_DEBUG", false);
        ApplicationSettings.instance.putBoolean("LOG_INFO", true);
        final List<String> written = new ArrayList<>();
        // Both overrides append to the same list, so one assertion sees everything DefaultLog let
        // through, in order.
        DefaultLog log = new DefaultLog() {
            @Override
            protected void logInfo(String message) {
                written.add(message);
            }

            @Override
            protected void logDebug(String message, long time) {
                written.add(message);
            }
        };
        // With LOG_DEBUG off, this line must reach neither override.
        log.logDebug("debug line");
        log.logMessage("info message", false, 0);
        // Only the info message is in the list; a debug line let through would show up as a second
        // entry.
        assertEquals("[info message]", written.toString());
    }
}
