/*
 * Marks an activity that can report whether it is a navigation root.
 */
package atws.activity.base;

public interface NavigationRoot extends ActivityMarker {

    boolean isNavigationRoot();
}
