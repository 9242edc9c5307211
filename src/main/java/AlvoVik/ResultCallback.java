package AlvoVik;

/**
 * Response callback for the requests that end in a value and the gateway's verifier.
 */
public interface ResultCallback extends Callback {
  /**
   * Called when the value goes back to the app through its callback URL.
   */
  void onTransferResult(String value, String twsCallback, String gatewayVerify, boolean forceDisplay);

  /**
   * Called with the value and the gateway's verifier.
   */
  void onSuccess(String value, String gatewayVerify);
}
