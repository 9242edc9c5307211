package AlvoVik;

/**
 * Response callback for the end of a check deposit.
 */
public interface CheckScanCallback extends Callback {
  void onScanComplete();

  void onCheckReceived(CheckRequest request);

  void onScanError(CheckScanError[] errors);
}
