package AlvoVik;

/**
 * Response callback for the custom help (contact info) request.
 */
public interface Base64Codec extends Callback {
  /**
   * Called with the contact info text.
   */
  void onContactInfo(String contactInfo);
}
