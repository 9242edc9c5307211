package atws.shared.fyi;

import atws.activity.base.TabFragment;

/**
 * Supplies the tab fragments for FYI, bulletins and TWS push.
 */
public interface FyiFragmentProvider {
    TabFragment fyiFragment();
    TabFragment bulletinFragment();
    TabFragment twsPushFragment();
}
