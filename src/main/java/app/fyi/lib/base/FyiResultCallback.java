package app.fyi.lib.base;

import app.fyi.lib.model.NotificationData;

/**
 * Outcome of a request for one notification's details.
 */
public interface FyiResultCallback {

  void onResult(NotificationData data);

  void onError(String message);
}
