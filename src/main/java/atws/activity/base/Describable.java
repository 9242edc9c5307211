/*
 * Supplies the RootActivity description for whatever implements it.
 */
package atws.activity.base;

import atws.activityhelper.RootActivity;

public interface Describable {

    RootActivity description();

}
