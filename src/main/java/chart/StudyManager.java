/*
 * Keeps process-wide study state in static fields: the groups from the last successful config load
 * and the user's selected studies. runWhenLoaded requests the STUDY_CONFIG and GROUP_CONFIG values
 * from the server once, hands them to loadConfig, which parses them with a fresh
 * StudyConfigParser, and then runs the caller's task. The selection is guarded by synchronizing on
 * selectedStudies. getSelectionString saves it as text, and restoreSelection rebuilds it by
 * looking studies up in the loaded groups, so a restore finds studies only after the config has
 * loaded.
 */
package chart;

import chart.ChartSettings.ChartPlacement;
import config.ConfigListener;
import config.ConfigRequest;
import app.control.Control;
import app.prompt.SecType;
import app.core.AppLog;
import app.core.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StudyManager
{
    /**
     * The raw config strings from the last parse that completed without exception; null before
     * that and after reset.
     */
    public static String studiesConfig;
    public static String groupConfig;
    /**
     * Set as soon as any server response arrives, whether or not it carried usable values.
     */
    private static boolean configLoaded;

    public static final int separateChartType = ChartPlacement.SEPARATE_CHART.getValue();

    /**
     * Replaced as a whole by loadConfig; a failed parse keeps the previous list.
     */
    public static List<StudyGroup> groups = new ArrayList<StudyGroup>();

    public static boolean isConfigLoaded()
    {
        return configLoaded;
    }

    /**
     * A blank study config is ignored and changes nothing. A blank groups config still parses,
     * putting every study in the default group. If parsing throws, for example on a malformed
     * integer range, the error is logged and the previous groups and strings stay in place.
     */
    public static void loadConfig(String groupsConfig, String studyConfig)
    {
        if (AppLog.isNotBlank(studyConfig))
        {
            StudyConfigParser parser = new StudyConfigParser();
            try
            {
                groups = parser.parse(groupsConfig, studyConfig);
                studiesConfig = studyConfig;
                groupConfig = groupsConfig;
            }
            catch (Exception e)
            {
                AppLog.logError("error parsing studies config: " + e + ".config: '" + studyConfig + "' :", e);
            }
        }
    }

    /**
     * Seeds an empty selection with a copy of firstStudy set to the stock sec type, rather than
     * the group's own instance. Returns false when a selection already exists or no group has a
     * study.
     */
    public static boolean addFirstStudy()
    {
        synchronized (selectedStudies)
        {
            if (selectedStudies.isEmpty() && groups.size() > 0)
            {
                Study study = firstStudy();
                if (study != null)
                {
                    study = study.copy();
                    study.setSecType(SecType.STOCK.getCode());
                    selectedStudies.add(study);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first study of the first group, in list order, that has any; null when every
     * group is empty.
     */
    protected static Study firstStudy()
    {
        for (StudyGroup group : groups)
        {
            Iterator<Study> studies = group.getStudies().iterator();
            if (studies.hasNext())
                return studies.next();
        }
        return null;
    }

    /**
     * Linear search across all groups; if an id repeats, the first match wins. Returns the shared
     * template instance, which restoreSelection copies before changing.
     */
    public static Study findStudy(String studyId)
    {
        for (StudyGroup group : groups)
            for (Study study : group.getStudies())
                if (study.getStudyId().equals(studyId))
                    return study;
        return null;
    }

    /**
     * Only enabled studies contribute, and the prefix index counts only those. With the second of
     * three studies disabled, the values become '0/a' and '1/c'. Returns null rather than an empty
     * list when nothing is enabled.
     */
    public static List<String> getStudyValues(String symbol)
    {
        List<String> values = new ArrayList<String>();
        synchronized (selectedStudies)
        {
            int i = 0;
            for (Study selectedStudy : selectedStudies)
                if (selectedStudy.isEnabled())
                {
                    String value = selectedStudy.getValue(symbol);
                    if (Control.getInstance().stopAuth().resolveTokenType())
                        value = i + "/" + value;
                    values.add(value);
                    i++;
                }
        }

        return values.isEmpty() ? null : values;
    }

    /**
     * Writes one 'enabled|params||' entry per selected study, the format that restoreSelection
     * reads back.
     */
    public static String getSelectionString()
    {
        StringBuilder buffer = new StringBuilder();

        synchronized (selectedStudies)
        {
            for (Study study : selectedStudies)
            {
                buffer.append(study.isEnabled());
                buffer.append("|");
                buffer.append(study.getParamString());
                buffer.append("||");
            }
        }

        return buffer.toString();
    }

    /**
     * A null selection leaves the current one unchanged. Each '||' entry is split on '|': the
     * first element is the enabled flag, the second goes to findStudy as the study id, and the
     * rest are 'id=value' pairs split at the first '='. For example, 'true|MA|PRD=9' adds an
     * enabled copy with PRD set to 9.
     */
    public static void restoreSelection(String selection)
    {
        AppLog.logWithFlag("apply last user selected config: '" + selection + "'", true);
        if (selection != null)
        {
            List<Study> loadedSelection = new ArrayList<Study>();
            for (String study : StringUtils.split(selection, "||").toStringArray())
            {
                List<String> elements = Arrays.asList(StringUtils.split(study, "|").toStringArray());
                // Entries with fewer than two elements are skipped silently; unknown study ids are
                // logged and skipped.
                if (elements.size() >= 2)
                {
                    int index = 0;
                    boolean enabled = AppLog.matches("true", elements.get(index++));
                    Study selectedStudy = findStudy(elements.get(index++));
                    if (selectedStudy != null)
                    {
                        Map<String, String> valuesById = new HashMap<String, String>();
                        while (index < elements.size())
                        {
                            String paramString = elements.get(index++);
                            int inx = paramString.indexOf("=");
                            if (inx != -1)
                                valuesById.put(paramString.substring(0, inx), paramString.substring(inx + 1));
                        }

                        Study modifiedStudy = selectedStudy.copy();
                        modifiedStudy.setEnabled(enabled);
                        modifiedStudy.setValues(valuesById);
                        loadedSelection.add(modifiedStudy);
                    }
                    else
                        AppLog.logAlert("user study config entry '" + study + "' ignored - no such study");
                }
            }

            // The selection is swapped only after every entry has been parsed, so synchronized
            // readers see either the old or the new selection.
            synchronized (selectedStudies)
            {
                selectedStudies.clear();
                selectedStudies.addAll(loadedSelection);
            }
        }
    }

    /**
     * Once configLoaded is set, the task runs immediately on the caller's thread. Otherwise it
     * runs from the listener's onResponse, even when the values are missing or fail to parse.
     */
    public static void runWhenLoaded(final Runnable runnable)
    {
        if (configLoaded)
            runnable.run();
        else
        {
            AppLog.logWithFlag("requesting STUDY_CONFIG & GROUP_CONFIG from server...", true);

            ArrayList<ConfigRequest> configRequests = new ArrayList<ConfigRequest>();
            configRequests.add(new ConfigRequest("STUDY_CONFIG"));
            configRequests.add(new ConfigRequest("GROUP_CONFIG"));

            Control.getInstance().requestConfig(configRequests, new ConfigListener()
            {
                @Override
                public void onResponse(List<ConfigRequest> requests)
                {
                    // Set before the values are checked, so even a response without usable values
                    // stops later calls from requesting again until reset.
                    configLoaded = true;

                    String configStr = null;
                    String groupsStr = null;
                    if (requests != null)
                    {
                        for (ConfigRequest request : requests)
                        {
                            // Only requests with a non-empty status contribute values.
                            if (AppLog.isNotEmpty(request.getStatus()))
                            {
                                String value = request.getValue();
                                String name = request.getName();
                                if (name.equals("STUDY_CONFIG"))
                                    configStr = value;
                                else if (name.equals("GROUP_CONFIG"))
                                    groupsStr = value;
                            }
                        }

                        // Both values must be present, so a missing group config alone prevents
                        // loading.
                        if (configStr != null && groupsStr != null)
                            loadConfig(groupsStr, configStr);
                    }

                    runnable.run();
                }
            });
        }
    }

    //
    //----- selection
    //

    private static final List<Study> selectedStudies = new ArrayList<Study>();

    public static void addSelected(Study study)
    {
        synchronized (selectedStudies)
        {
            selectedStudies.add(study);
        }
    }

    /**
     * Removes only the first element that Study.equals matches.
     */
    public static void removeSelected(Study study)
    {
        synchronized (selectedStudies)
        {
            int inx = selectedStudies.indexOf(study);
            if (inx != -1)
                selectedStudies.remove(inx);
        }
    }

    /**
     * Returns a snapshot array so that callers can iterate without holding the lock.
     */
    public static Study[] getSelectedArray()
    {
        synchronized (selectedStudies)
        {
            return selectedStudies.toArray(new Study[selectedStudies.size()]);
        }
    }

    /**
     * Leaves the groups and the selection as they are; it only makes the next runWhenLoaded
     * request and parse the config again.
     */
    public static void reset()
    {
        configLoaded = false;
        studiesConfig = null;
        groupConfig = null;
    }
}
