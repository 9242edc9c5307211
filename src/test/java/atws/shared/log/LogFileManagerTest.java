/*
 * Tests what LogFileManager does with the files dir when a log starts. Files named with a
 * timestamp and "_aTws.log" are kept or deleted by their age, a name without a parseable timestamp
 * is deleted, and files of other kinds are left alone. A second manager then reuses the file that
 * the first one created.
 */
package atws.shared.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogFileManagerTest {

    /**
     * Creates an empty log file whose name carries the time ageMillis ago in yyyyMMdd.HHmmss form,
     * so a file of any age can be faked without touching its modification time.
     */
    private static File logFile(File dir, long ageMillis) throws Exception {
        String name = new SimpleDateFormat("yyyyMMdd.HHmmss", Locale.getDefault()).format(new Date(System.currentTimeMillis() - ageMillis)) + "_aTws.log";
        File f = new File(dir, name);
        f.createNewFile();
        return f;
    }

    @Test
    public void logRollsOverAfter24HoursAndDropsOldFiles() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Removes log files left by earlier tests in the same files dir, so the counts below hold.
        for (File f : dir.listFiles()) {
            if (f.getName().endsWith("aTws.log")) {
                f.delete();
            }
        }
        long hour = 3600 * 1000L;
        // A file 72 hours old is deleted; one 30 hours old is kept, but it is too old to be
        // written on again.
        File old = logFile(dir, 72 * hour);
        File stale = logFile(dir, 30 * hour);
        // The part before "_aTws.log" is not a timestamp, so the file is deleted.
        File malformed = new File(dir, "junk_aTws.log");
        malformed.createNewFile();
        File other = new File(dir, "other.txt");
        other.createNewFile();

        LogFileManager manager = new LogFileManager();
        manager.initLog();
        assertFalse(old.exists());
        assertFalse(malformed.exists());
        assertTrue(stale.exists());
        assertTrue(other.exists());
        // Two paths: the 30-hour file first as the previous log, then a newly created current
        // file.
        List<String> paths = manager.getLogFilePaths();
        assertEquals(2, paths.size());
        assertEquals(stale.getAbsolutePath(), paths.get(0));
        assertNotEquals(stale.getAbsolutePath(), paths.get(1));
        assertTrue(new File(paths.get(1)).exists());

        // a recent file is written on again, and the stale one stays the previous file
        LogFileManager again = new LogFileManager();
        again.initLog();
        assertEquals(paths, again.getLogFilePaths());
        assertEquals(paths.get(1), LogFileManager.currentLogPath(RuntimeEnvironment.getApplication()));
    }
}
