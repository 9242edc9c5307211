package atws.shared.activity.closeallpositions;

/**
 * Callbacks a close-all-positions view gives for its title, message, activity binding, errors and
 * dismissal.
 */
public interface CloseAllPositionsListener<T> {
    String getTitle();

    String getMessage();

    void setActivity(T activity);

    void onCancel();

    void bindActivity(T activity);

    T getBoundActivity();

    void showError(final String message);

    T findView(String id);

    void onDismiss();
}
