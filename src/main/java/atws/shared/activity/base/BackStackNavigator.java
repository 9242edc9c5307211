package atws.shared.activity.base;

/**
 * Activity that shows its screens as fragments on a back stack.
 */
public interface BackStackNavigator {
    void popBackStack();
}
