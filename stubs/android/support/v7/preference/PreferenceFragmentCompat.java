// Stand-in for android.support.v7.preference.PreferenceFragmentCompat (com.android.support:preference-v7, not served
// by Maven Central), with the members that the project calls: a fragment that shows a preference hierarchy, inflated
// from preference XML, in a RecyclerView.
package android.support.v7.preference;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class PreferenceFragmentCompat extends Fragment {

    /**
     * The argument that names the key of the PreferenceScreen to start from, handed to onCreatePreferences.
     */
    private static final String ARG_PREFERENCE_ROOT = "android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT";

    private PreferenceManager m_preferenceManager;
    private RecyclerView m_list;
    private boolean m_havePrefs;
    private boolean m_initDone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the activity's theme is used here; the library reads preferenceTheme from that
        // theme and throws an IllegalStateException when it is not set.
        m_preferenceManager = new PreferenceManager(getActivity());
        String rootKey = getArguments() != null ? getArguments().getString(ARG_PREFERENCE_ROOT) : null;
        onCreatePreferences(savedInstanceState, rootKey);
    }

    /**
     * Called from onCreate to supply the preferences, for example with addPreferencesFromResource.
     */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the items are inflated in a themed context around the activity, as preference-v7's styled context
        RecyclerView list = new RecyclerView(new ContextThemeWrapper(getActivity(), getActivity().getTheme()));
        list.setId(android.R.id.list);
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.addItemDecoration(new DividerDecoration());
        m_list = list;
        // The RecyclerView itself is the fragment's root view, where the library inflates a layout
        // that holds the list inside a container.
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (m_havePrefs) {
            bindPreferences();
        }
        m_initDone = true;
    }

    @Override
    public void onDestroyView() {
        if (m_list != null) {
            m_list.setAdapter(null);
        }
        m_list = null;
        super.onDestroyView();
    }

    public PreferenceManager getPreferenceManager() {
        return m_preferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        return m_preferenceManager.getPreferenceScreen();
    }

    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        if (m_preferenceManager.setPreferences(preferenceScreen) && preferenceScreen != null) {
            m_havePrefs = true;
            if (m_initDone && m_list != null) {
                bindPreferences();
            }
        }
    }

    /**
     * Inflates the preference XML and adds its preferences to the current PreferenceScreen (or makes its
     * PreferenceScreen the current one).
     */
    public void addPreferencesFromResource(int preferencesResId) {
        setPreferenceScreen(m_preferenceManager.inflateFromResource(getActivity(), preferencesResId, getPreferenceScreen()));
    }

    public Preference findPreference(CharSequence key) {
        return m_preferenceManager == null ? null : m_preferenceManager.findPreference(key);
    }

    public void scrollToPreference(String key) {
        if (m_list == null || !(m_list.getAdapter() instanceof PreferenceGroupAdapter)) {
            // A call made before the list and its adapter exist does nothing here, where the
            // library keeps the request and scrolls once the preferences are bound.
            return;
        }
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) m_list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (TextUtils.equals(key, adapter.getItem(i).getKey())) {
                m_list.scrollToPosition(i);
                return;
            }
        }
    }

    public final RecyclerView getListView() {
        return m_list;
    }

    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        return new PreferenceGroupAdapter(preferenceScreen);
    }

    private void bindPreferences() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            m_list.setAdapter(onCreateAdapter(preferenceScreen));
        }
    }

    /**
     * Draws the theme's list divider between two items that both allow it.
     */
    private class DividerDecoration extends RecyclerView.ItemDecoration {
        private Drawable m_divider;
        private int m_dividerHeight;

        DividerDecoration() {
            TypedArray a = getActivity().obtainStyledAttributes(new int[] {android.R.attr.listDivider});
            m_divider = a.getDrawable(0);
            a.recycle();
            m_dividerHeight = m_divider == null ? 0 : m_divider.getIntrinsicHeight();
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            if (m_divider == null || m_dividerHeight <= 0) {
                return;
            }
            int width = parent.getWidth();
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view = parent.getChildAt(i);
                if (shouldDrawDividerBelow(view, parent)) {
                    int top = (int) view.getY() + view.getHeight();
                    m_divider.setBounds(0, top, width, top + m_dividerHeight);
                    m_divider.draw(c);
                }
            }
        }

        private boolean shouldDrawDividerBelow(View view, RecyclerView parent) {
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
            if (!(holder instanceof PreferenceViewHolder) || !((PreferenceViewHolder) holder).isDividerAllowedBelow()) {
                return false;
            }
            int index = parent.indexOfChild(view);
            if (index < parent.getChildCount() - 1) {
                RecyclerView.ViewHolder next = parent.getChildViewHolder(parent.getChildAt(index + 1));
                return next instanceof PreferenceViewHolder && ((PreferenceViewHolder) next).isDividerAllowedAbove();
            }
            return false;
        }
    }
}
