package app.control;

import app.core.AppLog;

/**
 * Notes in the log that the user's settings screens were opened in their current form, once a run.
 */
public class MigrationReporter {

    private static final MigrationReporter s_instance = new MigrationReporter();

    private boolean m_reported;

    public static MigrationReporter getInstance() {
        return s_instance;
    }

    /**
     * Only the first report of a run is written; details may be null.
     */
    public synchronized void reportMigration(String details) {
        if (!m_reported) {
            m_reported = true;
            AppLog.info("settings migration reported" + (details != null ? ": " + details : ""));
        }
    }
}
