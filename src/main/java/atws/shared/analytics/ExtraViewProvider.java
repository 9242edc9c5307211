package atws.shared.analytics;

import android.view.ViewGroup;

/**
 * Adds its own views to the extra view area of an FYI row.
 */
public interface ExtraViewProvider {
    void attachTo(ViewGroup container);
}
