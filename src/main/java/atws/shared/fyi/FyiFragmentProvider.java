/*
 * Supplies the hosts for the FYI, bulletin and push lists.
 */
package atws.shared.fyi;

import atws.activity.base.ActivityHost;

public interface FyiFragmentProvider {
    ActivityHost fyiFragment();
    ActivityHost bulletinFragment();
    ActivityHost twsPushFragment();
}
