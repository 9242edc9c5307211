package AlvoVik;

/**
 * Response callback for requests that end in a result and a message.
 */
public interface FlagMessageCallback extends Callback {
  void onFlagMessage(boolean result, String message);
}
