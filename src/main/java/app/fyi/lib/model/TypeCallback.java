package app.fyi.lib.model;

/**
 * Outcome of a request for the disclaimers of notification types.
 */
public interface TypeCallback {

  void onDisclaimers(Disclaimers disclaimers);

  void onError(String message);
}
