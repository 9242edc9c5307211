package AlvoVik;

/**
 * Base of the key's callbacks: every request can end in an error.
 */
public interface Callback {
  /**
   * Called when the request failed.
   */
  void onError(ResultCode errorCode);
}
