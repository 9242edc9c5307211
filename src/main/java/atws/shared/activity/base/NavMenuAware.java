package atws.shared.activity.base;

/**
 * Implemented by activities that decide themselves whether the navigation menu is offered.
 */
public interface NavMenuAware {
    boolean allowNavMenu();
}
