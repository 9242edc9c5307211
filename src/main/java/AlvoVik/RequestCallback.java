package AlvoVik;

/**
 * Response callback for the request of one direct debit request.
 */
public interface RequestCallback extends Callback {
  void onRequest(RequestInfo request);
}
