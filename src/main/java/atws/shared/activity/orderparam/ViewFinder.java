package atws.shared.activity.orderparam;

import android.app.Activity;
import android.view.View;

/**
 * Intermediate find by id interface
 */
public interface ViewFinder {
    <T extends View> T findViewById(int id);

    Activity getActivity();
}
