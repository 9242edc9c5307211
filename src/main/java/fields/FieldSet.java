/*
 * Keeps integer ids in a LinkedHashSet, so each id is held once and iteration follows first
 * insertion. Null ids and null collections are skipped by the adding methods and constructors, and
 * the copying constructors take another set's ids in that set's order.
 */
package fields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The ids (FieldIds) of the fields that a subscriber asks for, each once, in the order they were
 * added.
 */
public class FieldSet {

    public static final FieldSet EMPTY = new FieldSet();

    /**
     * Adding an id that is already held leaves it at its first position.
     */
    private final Set<Integer> m_ids = new LinkedHashSet<Integer>();

    public FieldSet(Integer... ids) {
        addAll(Arrays.asList(ids));
    }

    public FieldSet(Collection<Integer> ids) {
        addAll(ids);
    }

    public FieldSet(FieldSet source) {
        if (source != null) {
            m_ids.addAll(source.m_ids);
        }
    }

    /**
     * Ids of first come before new ids of second: {3,1} with {1,2} gives 3, 1, 2.
     */
    public FieldSet(FieldSet first, FieldSet second) {
        this(first);
        if (second != null) {
            m_ids.addAll(second.m_ids);
        }
    }

    public FieldSet(FieldSet first, Collection<Integer> more) {
        this(first);
        addAll(more);
    }

    public FieldSet add(Integer id) {
        // A null id is dropped rather than stored.
        if (id != null) {
            m_ids.add(id);
        }
        return this;
    }

    public void addField(Integer id) {
        add(id);
    }

    public void addFields(Collection<Integer> ids) {
        addAll(ids);
    }

    public void clear() {
        m_ids.clear();
    }

    public void addAll(Collection<Integer> ids) {
        if (ids != null) {
            for (Integer id : ids) {
                add(id);
            }
        }
    }

    public boolean contains(Integer id) {
        return m_ids.contains(id);
    }

    public boolean isEmpty() {
        return m_ids.isEmpty();
    }

    public int size() {
        return m_ids.size();
    }

    public List<Integer> getFieldIds() {
        // Returns a read-only copy, so later adds to this set do not show in a list already handed
        // out.
        return Collections.unmodifiableList(new ArrayList<Integer>(m_ids));
    }

    @Override
    public boolean equals(Object o) {
        // Set equality ignores order, so a set holding 1, 2 equals one holding 2, 1, and hashCode
        // agrees with this.
        return o instanceof FieldSet && m_ids.equals(((FieldSet) o).m_ids);
    }

    @Override
    public int hashCode() {
        return m_ids.hashCode();
    }

    @Override
    public String toString() {
        return "FieldSet" + m_ids;
    }
}
