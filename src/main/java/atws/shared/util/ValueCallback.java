package atws.shared.util;

/**
 * Receives a value that arrives later, or the error that kept it from arriving.
 */
public interface ValueCallback<T> {
    void onValue(T value);

    void onError(String error);
}
