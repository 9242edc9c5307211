/*
 * Builds a ChainSettingsLogic over the inflated chain_settings layout and forwards lifecycle
 * events to it. Settings are reloaded from the persistent store on every resume and written back
 * on every pause. Focus and scroll state go into the instance bundle. The logic exists only after
 * onCreateViewGuarded has run, which is why resume, pause and saveAndExit check it for null.
 */
package atws.activity.combo.chainsettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.BaseFragment;
import atws.app.R;

public class ChainSettingsFragment extends BaseFragment {
    private ChainSettingsLogic m_logic;
    public static final String CONIDEX = "conidex";
    public static final String DEFAULT_SECTION = "default_section";

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {

    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and not attached; the fragment framework attaches the returned
        // view itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.chain_settings, null, false);
        String conidex = getArguments().getString(CONIDEX);
        String defaultSection = getArguments().getString(DEFAULT_SECTION);
        // The saved bundle is passed to both calls: the constructor reads which section's custom
        // field had focus, and setup uses the bundle's presence to choose between selecting the
        // default tab and restoring the saved scroll position.
        m_logic = new ChainSettingsLogic(getActivity(), rootView, conidex, defaultSection, savedInstanceState);
        m_logic.setup(savedInstanceState);
        return rootView;
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        if (m_logic != null) {
            // Runs after setup on the first resume, so stored values are applied to sections whose
            // rows are already built.
            m_logic.loadFromStorage();
        }
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        m_logic.saveState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (m_logic != null) {
            // Pause follows finish(), so this is also where saveAndExit's changes are actually
            // persisted.
            m_logic.saveToStorage();
        }
    }

    public void saveAndExit() {
        if (m_logic != null) {
            m_logic.saveAndExit();
        }
    }
}
