package atws.shared.activity.base;

/**
 * Implemented by activities that keep their lifecycle state, so dialogs can check whether the
 * activity has finished before they show.
 */
public interface HasStates {
    ActivityState states();
}
