package AlvoVik;

/**
 * Response callback for cell phone requests.
 */
public interface CellPhoneCallback extends Callback {
  /**
   * Called with the status of the cell phone request.
   */
  void onStatus(boolean confirmationReq, boolean sameVersion, String phoneNumberChange);
}
