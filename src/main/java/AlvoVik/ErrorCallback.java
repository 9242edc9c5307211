package AlvoVik;

/**
 * Response callback for the spendable balance request of a debit card.
 */
public interface ErrorCallback extends Callback {
  /**
   * Called with the balance that can be spent, its currency and the time it was computed.
   */
  void onErrorCode(int balance, String currency, long timestamp);
}
