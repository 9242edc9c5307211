/*
 * Full-screen tour screen whose content is built by a TourFragment. The close task handed to the
 * fragment just finishes the activity. The fragment's state is saved together with the activity's
 * state.
 */
package atws.activity.links;

import android.os.Bundle;

import atws.activity.base.BaseActivity;
import atws.shared.activity.links.TourFragment;

public class MobileTourActivity extends BaseActivity {

    private atws.shared.activity.links.TourFragment m_mobileTourLogic;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setFullscreen();
        Runnable cloasePageTask = createNextView(savedInstanceState);
        m_mobileTourLogic = new TourFragment();
        m_mobileTourLogic.createView(MobileTourActivity.this, cloasePageTask,
                getLayoutInflater(), savedInstanceState);
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // The fragment is assigned only in onCreateGuarded, so saving before that is skipped.
        if (m_mobileTourLogic != null) {
            m_mobileTourLogic.saveState(outState);
        }
    }

    /**
     * The returned task only finishes the activity; the saved state passed in is not read.
     */
    private Runnable createNextView(Bundle savedInstanceState) {
        return new Runnable() {
            @Override public void run() {
                finish();
            }
        };
    }

    @Override
    protected boolean showNavMenu() {
        return true;
    }

}
