package AlvoVik;

/**
 * Base of the IB Key callbacks: every request can end in an error.
 */
public interface Callback {
  /**
   * Called when the request failed.
   */
  void onError(ResultCode errorCode);
}
