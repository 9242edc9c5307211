package atws.shared.activity.state;

/**
 * A screen kept in the background for a scope, which can be brought to the front again.
 */
public interface ViewState {
    void launch();
}
