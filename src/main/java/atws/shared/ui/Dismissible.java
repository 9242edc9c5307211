package atws.shared.ui;

/**
 * Dismissible object interface.
 */
public interface Dismissible {

    /**
     * Dismiss the object.
     */
    void dismiss();
}
