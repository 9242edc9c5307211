// Stand-in for android.support.v7.preference.PreferenceGroupAdapter (com.android.support:preference-v7, not served by
// Maven Central), with the members that the project calls: shows the visible preferences of a group, and of the
// categories in it, as the items of a RecyclerView, and follows their changes.
package android.support.v7.preference;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class PreferenceGroupAdapter extends RecyclerView.Adapter<PreferenceViewHolder>
        implements Preference.OnPreferenceChangeInternalListener {

    private final PreferenceGroup m_preferenceGroup;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private List<Preference> m_preferenceList = new ArrayList<>();
    /**
     * One preference of each kind and layout shown; its index is the item view type, and it builds the views of that
     * type.
     */
    private final List<Preference> m_viewTypeOwners = new ArrayList<>();

    private final Runnable m_syncRunnable = new Runnable() {
        @Override
        public void run() {
            syncPreferences();
        }
    };

    public PreferenceGroupAdapter(PreferenceGroup preferenceGroup) {
        m_preferenceGroup = preferenceGroup;
        m_preferenceGroup.setOnPreferenceChangeInternalListener(this);
        syncPreferences();
    }

    private void syncPreferences() {
        List<Preference> preferences = new ArrayList<>();
        flattenPreferenceGroup(preferences, m_preferenceGroup);
        m_preferenceList = preferences;
        notifyDataSetChanged();
    }

    private void flattenPreferenceGroup(List<Preference> preferences, PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            preference.setOnPreferenceChangeInternalListener(this);
            if (!preference.isVisible()) {
                continue;
            }
            preferences.add(preference);
            // Every visible group is flattened here, a nested PreferenceScreen included, where the
            // library flattens only groups shown on the same screen as their children.
            if (preference instanceof PreferenceGroup) {
                flattenPreferenceGroup(preferences, (PreferenceGroup) preference);
            }
        }
    }

    public Preference getItem(int position) {
        return m_preferenceList.get(position);
    }

    @Override
    public int getItemCount() {
        return m_preferenceList.size();
    }

    @Override
    public int getItemViewType(int position) {
        Preference preference = getItem(position);
        for (int i = 0; i < m_viewTypeOwners.size(); i++) {
            Preference owner = m_viewTypeOwners.get(i);
            // A view type is matched by class and layout resource only; the library also compares
            // the widget layout resource.
            if (owner.getClass() == preference.getClass() && owner.getLayoutResource() == preference.getLayoutResource()) {
                return i;
            }
        }
        m_viewTypeOwners.add(preference);
        return m_viewTypeOwners.size() - 1;
    }

    @Override
    public PreferenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PreferenceViewHolder(m_viewTypeOwners.get(viewType).onCreateItemView(parent));
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder, int position) {
        getItem(position).onBindViewHolder(holder);
    }

    @Override
    public void onPreferenceChange(Preference preference) {
        int index = m_preferenceList.indexOf(preference);
        if (index != -1) {
            notifyItemChanged(index);
        }
    }

    @Override
    public void onPreferenceHierarchyChange(Preference preference) {
        m_handler.removeCallbacks(m_syncRunnable);
        m_handler.post(m_syncRunnable);
    }
}
