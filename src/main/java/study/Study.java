package study;

import java.util.ArrayList;
import java.util.List;

import chart.StudyManager;

/**
 * The result of one study on a chart: its lines, one {@link StudyValue} each, with a value per
 * tick, and the error the server gave for it, if any.
 */
public class Study {

    private final String m_id;
    private final List<StudyValue> m_values;
    private String m_error;

    public Study(String id) {
        m_id = id;
        m_values = new ArrayList<StudyValue>();
    }

    /** The part of src up to the tick toIndex, both ends included, for a backward pan. */
    public Study(Study src, int toIndex, PanDirection direction) {
        m_id = src.m_id;
        m_error = src.m_error;
        m_values = new ArrayList<StudyValue>(src.m_values.size());
        for (StudyValue v : src.m_values) {
            m_values.add(direction.isBackward() ? v.cut(toIndex) : v);
        }
    }

    public String getId() {
        return m_id;
    }

    /** The study's name from the study config, else its id. */
    public String getName() {
        chart.Study definition = StudyManager.findStudy(m_id);
        return definition != null ? definition.getName() : m_id;
    }

    /** Whether the config draws the study in a pane of its own. */
    public StudyValue.Placement getPlacement() {
        chart.Study definition = StudyManager.findStudy(m_id);
        return definition != null && definition.getChartType() == StudyManager.separateChartType
                ? StudyValue.Placement.SEPARATE_CHART
                : StudyValue.Placement.MAIN_CHART;
    }

    public String getError() {
        return m_error;
    }

    public void setError(String error) {
        m_error = error;
    }

    public void addValue(StudyValue value) {
        m_values.add(value);
    }

    public int count() {
        return m_values.size();
    }

    public StudyValue getValue(int index) {
        return m_values.get(index);
    }

    /** Sets this study's last values from tick index of the same study in srcStudies. */
    public void updateTick(List<Study> srcStudies, int index) {
        Study src = find(srcStudies);
        if (src != null) {
            for (int i = 0; i < m_values.size() && i < src.m_values.size(); i++) {
                m_values.get(i).update(src.m_values.get(i), index);
            }
        }
    }

    /** Appends the values at tick index of the same study in srcStudies. */
    public void addTick(List<Study> srcStudies, int index, boolean removeFirst) {
        Study src = find(srcStudies);
        for (int i = 0; i < m_values.size(); i++) {
            StudyValue from = src != null && i < src.m_values.size() ? src.m_values.get(i) : null;
            if (from != null) {
                m_values.get(i).add(from, index, removeFirst);
            }
        }
    }

    /** Puts the older values of the same study in prevStudies before this study's own. */
    public void mergeIncoming(List<Study> prevStudies, PanDirection direction) {
        Study prev = find(prevStudies);
        if (prev != null && direction.isBackward()) {
            for (int i = 0; i < m_values.size() && i < prev.m_values.size(); i++) {
                m_values.set(i, m_values.get(i).prepend(prev.m_values.get(i)));
            }
        }
    }

    private Study find(List<Study> studies) {
        if (studies != null) {
            for (Study s : studies) {
                if (m_id.equals(s.m_id)) {
                    return s;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "Study[" + m_id + ", values=" + m_values + (m_error != null ? ", error=" + m_error : "") + "]";
    }
}
