/*
 * Hosts one child fragment, which the subclass supplies, inside a dialog whose container is sized
 * to the screen on each resume.
 */
package atws.shared.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.R;
import atws.shared.activity.launcher.BaseDialogFragment;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

import java.util.List;

public abstract class SingleFragmentDialog extends BaseDialogFragment {
    private static final String DIALOG_TAG = "FRAGMENT_IN_DIALOG";
    private Fragment m_fragment;

    private ViewGroup m_containerView;

    protected Fragment fragment() {
        return m_fragment;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_containerView = (ViewGroup) inflater.inflate(AppResources.LayoutIds.single_fragment, null);

        FragmentManager childFragmentManager = getChildFragmentManager();
        // After recreation the child fragment manager may already hold the fragment under
        // DIALOG_TAG; reusing it avoids adding a second copy.
        List<Fragment> fragments = childFragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (DIALOG_TAG.equals(fragment.getTag())) {
                    m_fragment = fragment;
                    break;
                }
            }
        }
        if (m_fragment == null) {
            // Reached only when no tagged fragment exists; the new one is committed into
            // fragment_holder of the freshly inflated container.
            m_fragment = createFragment(childFragmentManager);
            childFragmentManager.beginTransaction().add(AppResources.ViewIds.fragment_holder, m_fragment, DIALOG_TAG).commit();
        }

        return m_containerView;
    }

    protected abstract Fragment createFragment(FragmentManager childFragmentManager);

    @Override
    public void setArguments(Bundle args) {
        // Forwards to the hosted fragment, not to this dialog; if called before
        // onCreateViewGuarded, while m_fragment is still null, the arguments are dropped.
        if (m_fragment != null) m_fragment.setArguments(args);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (m_containerView != null) {
            // Height is 70% of the real display height, and width is 90% of its width capped at
            // fragment_dialog_max_width; a 1080x1920 display gives 1344 px high and min(972, cap)
            // wide.
            m_containerView.getLayoutParams().height = (int) (UiUtils.getRealDisplayMetrics(getContext()).heightPixels * 0.7);
            m_containerView.getLayoutParams().width = Math.min((int) (UiUtils.getRealDisplayMetrics(getContext()).widthPixels * 0.9),
                    AppResources.getDimensionPixels(AppResources.DimenIds.fragment_dialog_max_width));
        }
    }

}
