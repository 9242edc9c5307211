package AlvoVik;

/**
 * Response callback for requests that end in a plain result.
 */
public interface DebitCardCallback extends Callback {
  /**
   * Called with the result of the request.
   */
  void onResult(boolean result);
}
