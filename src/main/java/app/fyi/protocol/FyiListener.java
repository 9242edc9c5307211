package app.fyi.protocol;

/**
 * Callback of a notification request. Each listener takes only the calls it needs.
 */
public interface FyiListener {

  default void onSuccess(int result) {
  }

  default void onError(String error) {
  }

  default void onVersion(int version) {
  }

  default void onCount(int count) {
  }

  default void onProgress(int operation) {
  }
}
