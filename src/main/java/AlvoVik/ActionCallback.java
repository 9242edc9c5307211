package AlvoVik;

/**
 * Response callback for requests that end without a value.
 */
public interface ActionCallback extends Callback {
  void onDone();
}
