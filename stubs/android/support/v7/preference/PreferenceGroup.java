// Stand-in for android.support.v7.preference.PreferenceGroup (com.android.support:preference-v7, not served by
// Maven Central), with the members that the project calls: a preference that holds other preferences.
package android.support.v7.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public abstract class PreferenceGroup extends Preference {

    private final List<Preference> m_preferences = new ArrayList<>();

    public PreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getPreferenceCount() {
        return m_preferences.size();
    }

    public Preference getPreference(int index) {
        return m_preferences.get(index);
    }

    public boolean addPreference(Preference preference) {
        if (m_preferences.contains(preference)) {
            return true;
        }
        // Children stay in the order they were added; the library sorts them by their order value,
        // so an explicit order attribute has no effect in this stub.
        m_preferences.add(preference);
        if (getPreferenceManager() != null) {
            preference.onAttachedToHierarchy(getPreferenceManager());
        }
        notifyHierarchyChanged();
        return true;
    }

    public boolean removePreference(Preference preference) {
        boolean removed = m_preferences.remove(preference);
        if (removed) {
            preference.setOnPreferenceChangeInternalListener(null);
        }
        notifyHierarchyChanged();
        return removed;
    }

    @Override
    void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        for (Preference preference : m_preferences) {
            preference.onAttachedToHierarchy(preferenceManager);
        }
    }

    /**
     * Finds the preference with this key: this group or, depth first, one of its preferences.
     */
    public Preference findPreference(CharSequence key) {
        if (TextUtils.equals(getKey(), key)) {
            return this;
        }
        for (Preference preference : m_preferences) {
            if (TextUtils.equals(preference.getKey(), key)) {
                return preference;
            }
            if (preference instanceof PreferenceGroup) {
                Preference found = ((PreferenceGroup) preference).findPreference(key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
