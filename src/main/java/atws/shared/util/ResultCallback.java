package atws.shared.util;

/**
 * Receives the result of an operation that completes later, or its error.
 * The operation calls onResult or onError; they hand on to onSuccess and onFailure, which the receivers override.
 */
public interface ResultCallback<T> {
    default void onResult(T result) {
        onSuccess(result);
    }

    default void onError(String message) {
        onFailure(message);
    }

    default void onSuccess(T result) {
    }

    default void onFailure(String message) {
    }
}
