/*
 * Tracks the request sources of one record and derives, after each add or remove, the sorted union
 * of their field ids and a comma-joined list of their responses. The change callbacks ignore which
 * fields changed and pass the record to every source. The add and remove methods return the same
 * list object, and later recomputes overwrite it in place.
 */
package fields;

import app.control.ContractRecord;
import app.control.RequestSource;
import app.control.ResponseSource;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The subscribers of one record, and the union of the fields they want. The states are the
 * response options that the subscribers ask for.
 */
public class RecordList {
    private final List<RequestSource> m_sources = new ArrayList<RequestSource>();
    /**
     * Ascending and free of duplicates, since it is refilled from a TreeSet.
     */
    private final List<Integer> m_fieldIds = new ArrayList<Integer>();
    private String m_states;

    /** Adds the source; returns the field ids of all sources after the add. */
    public List<Integer> add(RequestSource source) {
        // A source that is already held is not added twice, but the union is still recomputed.
        if (!m_sources.contains(source)) {
            m_sources.add(source);
        }
        recompute();
        return m_fieldIds;
    }

    public List<Integer> remove(RequestSource source) {
        // Removing a source that is not held still recomputes.
        m_sources.remove(source);
        recompute();
        return m_fieldIds;
    }

    public List<Integer> getFieldIds() {
        return m_fieldIds;
    }

    public String getStates() {
        return m_states;
    }

    public void onFieldsChanged(List<Integer> fieldIds, ContractRecord record) {
        notifySources(record);
    }

    public void onFieldChanged(int fieldId, ContractRecord record) {
        notifySources(record);
    }

    public void onDescriptionChanged(ContractRecord record) {
        notifySources(record);
    }

    public void onChartChanged(ContractRecord record) {
        notifySources(record);
    }

    private void notifySources(ContractRecord record) {
        // Iterates a copy, so a source may add or remove sources while it is notified.
        for (RequestSource source : new ArrayList<RequestSource>(m_sources)) {
            source.onRecordChanged(record);
        }
    }

    private void recompute() {
        // Sources asking for {5,2} and {2,9} give [2, 5, 9].
        TreeSet<Integer> ids = new TreeSet<Integer>();
        TreeSet<String> states = new TreeSet<String>();
        for (RequestSource source : m_sources) {
            FieldSet fieldSet = source.getRequest();
            if (fieldSet != null) {
                ids.addAll(fieldSet.getFieldIds());
            }
            // Only sources that are ResponseSource with a non-null response add a state.
            if (source instanceof ResponseSource && ((ResponseSource) source).getResponse() != null) {
                states.add(((ResponseSource) source).getResponse().toString());
            }
        }
        m_fieldIds.clear();
        m_fieldIds.addAll(ids);
        StringBuilder sb = new StringBuilder();
        for (String state : states) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(state);
        }
        // Responses "B" and "A" give "A,B"; null when no source has one.
        m_states = sb.length() > 0 ? sb.toString() : null;
    }
}
