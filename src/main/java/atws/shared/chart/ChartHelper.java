package atws.shared.chart;

import chart.StudyManager;

/**
 * Chart state that lives across screens and is dropped on each login.
 */
public class ChartHelper {

    /**
     * Forgets the loaded studies config, so the next chart loads the config of the new session.
     */
    public static void reset() {
        StudyManager.reset();
    }
}
