package atws.shared.chart;

import atws.shared.persistent.ApplicationSettings;
import chart.StudyManager;

/**
 * Brings the studies selection in line with the saved user config once the studies config is loaded.
 */
public class ChartStudiesState {

    /**
     * Restores the user's saved selection; the first time ever, the first known study is preselected
     * and saved.
     */
    public static void refresh() {
        StudyManager.restoreSelection(ApplicationSettings.instance.getChartUserStudiesConfig());
        if (!ApplicationSettings.instance.isFirstChartStudyPreselected() && StudyManager.addFirstStudy()) {
            ApplicationSettings.instance.setFirstChartStudyPreselected(true);
            ApplicationSettings.instance.setChartUserStudiesConfig(StudyManager.getSelectionString());
        }
    }
}
