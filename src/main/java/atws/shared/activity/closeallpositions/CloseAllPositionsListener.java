package atws.shared.activity.closeallpositions;

/**
 * Callbacks a close-all-positions view gives for its state key, message, value and the value it
 * falls back to, and dismissal.
 */
public interface CloseAllPositionsListener<T> {
    String getStateKey();

    void setStateKey(String stateKey);

    String getMessage();

    void assignValue(T value);

    void onCancel();

    void setFallbackValue(T fallbackValue);

    T getFallbackValue();

    T parseMessage(String message);

    void onDismiss();
}
