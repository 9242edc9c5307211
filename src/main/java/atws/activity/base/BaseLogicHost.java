/*
 * Exposes the shared menu controller and whether the header FYI button shows.
 */
package atws.activity.base;

public interface BaseLogicHost {

    SharedActivityMenuController baseLogic();

    boolean showHeaderFyiButton();
}
