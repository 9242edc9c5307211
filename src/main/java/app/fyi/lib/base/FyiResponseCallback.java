package app.fyi.lib.base;

/**
 * Outcome of a notification request: the version the server answered with, or its error.
 */
public interface FyiResponseCallback {

  void onVersion(int version);

  void onError(String message);
}
