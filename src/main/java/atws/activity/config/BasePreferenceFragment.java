/*
 * Base for preference screens built on PreferenceFragmentCompat. It binds rows with dividers and
 * optional accessibility descriptions, listens for shared preference changes only while resumed,
 * and offers helpers that remove, retitle or template preferences by key. On resume it registers a
 * listener that flushes the async logger for the "EXTENDED_LOG" and "DEBUG" keys before calling
 * onPreferencesChanged. It also shows disabled text preferences as read-only summaries and binds
 * the "UPLOAD_LOG" preference; onPause unregisters the listener and clears both fields. Each
 * lifecycle override logs through BaseFragment.logState, and as an ActivityHost the fragment
 * reports no subscription.
 */
package atws.activity.config;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core.AmountAdapter;
import app.core.AppLog;
import app.core.AsyncLogger;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.log.LogUploader2;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.util.UiUtils;

import text.TextTemplates;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat implements ActivityHost {
    private SharedPreferences.OnSharedPreferenceChangeListener m_prefChangeListener;
    private SharedPreferences m_prefs;

    /**
     * Set in onCreateView, so findViewById works only after the view exists; before that
     * m_rootView is null and the lookup throws.
     */
    private View m_rootView;
    @Override
    public View findViewById(int id) {
        return m_rootView.findViewById(id);
    }

    @Override
    public BaseSubscription<?> getSubscription() {
        return BaseSubscription.NONE;
    }

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        // The adapter replaces the default binding to adjust dividers and descriptions for each
        // row.
        return new PreferenceGroupAdapter(preferenceScreen) {
            @Override
            public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);

                Preference preference = getItem(position);
                // Either PreferenceCategory or just Preference.
                if (!(preference instanceof PreferenceGroup)) {
                    // Plain rows allow dividers above and below; categories keep the default
                    // divider rules.
                    holder.setDividerAllowedAbove(true);
                    holder.setDividerAllowedBelow(true);
                    // Descriptions are set only in AQA mode or inside LoginOptionsActivity, and
                    // only for rows with a non-empty title; the text is looked up by the title
                    // string in AmountAdapter.descriptions.
                    if ((ApplicationSettings.instance.isAqaMode() || getActivity() instanceof LoginOptionsActivity) && AppLog.isNotEmpty(preference.getTitle())) {
                        UiUtils.setContentDescriptionText(holder.itemView, (CharSequence) AmountAdapter.descriptions.get(preference.getTitle().toString()));
                    }
                }

            }
        };
    }

    @Override
    public void onResume() {
        BaseFragment.logState(this, "onResume()");
        super.onResume();
        m_prefs = getPreferenceManager().getSharedPreferences();
        // A new listener is made on each resume and kept in a field, so that onPause can
        // unregister the same instance; SharedPreferences does not keep a strong reference to its
        // listeners.
        m_prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Both logging keys flush pending async log output before subclasses react to the
                // change.
                if ("EXTENDED_LOG".equals(key) || "DEBUG".equals(key)) {
                    AsyncLogger.getInstance().flushAll();
                }
                onPreferencesChanged(key);
            }
        };
        m_prefs.registerOnSharedPreferenceChangeListener(m_prefChangeListener);
        // Runs on every resume, so read-only summaries show the current text values.
        processReadOnlyTextPrefs(getPreferenceScreen());
        LogUploader2.bindReportPreference(findPreference("UPLOAD_LOG"), getActivity(), false);
    }

    @Override
    public void onPause() {
        BaseFragment.logState(this, "onPause()");
        super.onPause();
        // The null checks cover a pause that had no completed resume before it.
        if (m_prefs != null && m_prefChangeListener != null) {
            m_prefs.unregisterOnSharedPreferenceChangeListener(m_prefChangeListener);
        }
        m_prefChangeListener = null;
        m_prefs = null;
    }

    /**
     * Hook for subclasses; it does nothing by default and runs after any logger flush.
     */
    protected void onPreferencesChanged(String key) {
    }

    public boolean removePreference(String key) {
        // A null or empty key returns false without a search. Otherwise the search is depth-first,
        // and the first match is removed from its direct parent; a key inside a category is found
        // by recursing into that category.
        return AppLog.isNotEmpty((CharSequence) key) && removePreference(key, getPreferenceScreen());
    }

    private static boolean removePreference(String key, PreferenceGroup root) {
        for (int i = 0; i < root.getPreferenceCount(); ++i) {
            Preference preference = root.getPreference(i);
            // nullToEmpty lets keyless preferences compare without throwing; since empty keys are
            // rejected earlier, they never match.
            if (AppLog.nullToEmpty(preference.getKey()).equals(key)) {
                return root.removePreference(preference);
            } else if (preference instanceof PreferenceGroup && removePreference(key, (PreferenceGroup)preference)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unknown keys are ignored with no error.
     */
    public void preferenceTitle(String key, String title) {
        Preference preference = getPreferenceManager().findPreference(key);
        if (preference != null) {
            preference.setTitle(title);
        }
    }

    public void applyWhiteLabeledPreference(Preference preference, String... params) {
        // The preference must have a title, or toString throws; the title is passed through
        // TextTemplates.applyTemplate with params, and the result replaces it.
        String title = preference.getTitle().toString();
        preference.setTitle(TextTemplates.applyTemplate(title, params));
    }

    public void applyWhiteLabeledPreference(CharSequence key, String... params) {
        Preference preference = findPreference(key);
        if (preference != null) {
            applyWhiteLabeledPreference(preference, params);
        }
    }

    /**
     * Walks the tree recursively. A disabled EditTextPreference shows its text as the summary,
     * keeps its enabled look through setShouldDisableView(false), and cannot be selected.
     */
    protected static void processReadOnlyTextPrefs(PreferenceGroup root) {
        for (int index = 0; index < root.getPreferenceCount(); index++) {
            Preference preference = root.getPreference(index);
            if ((preference instanceof EditTextPreference) && !preference.isEnabled()) {
                String value = ((EditTextPreference) preference).getText();
                preference.setSummary(value);
                preference.setShouldDisableView(false);
                preference.setSelectable(false);
            }
            if (preference instanceof PreferenceGroup) {
                processReadOnlyTextPrefs((PreferenceGroup) preference);
            }
        }
    }

    /**
     * Overrides to log state
     */
    @Override
    public void onAttach(Context context) {
        BaseFragment.logState(this, "onAttach()");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        BaseFragment.logState(this, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BaseFragment.logState(this, "onCreateView()");
        m_rootView = super.onCreateView(inflater, container, savedInstanceState);
        return m_rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        BaseFragment.logState(this, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        BaseFragment.logState(this, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        BaseFragment.logState(this, "onViewStateRestored()");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        BaseFragment.logState(this, "onStart()");
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        BaseFragment.logState(this, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        BaseFragment.logState(this, "onStop()");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        BaseFragment.logState(this, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        BaseFragment.logState(this, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        BaseFragment.logState(this, "onDetach()");
        super.onDetach();
    }

    /**
     * End of overrides
     */

    @Override
    public Fragment getFragment() {
        // The fragment returns itself as the host fragment.
        return this;
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Returns false, so no dialog preparation is claimed here.
        return false;
    }

    @Override
    public void onResultCancel() {
    }

}
