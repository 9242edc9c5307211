package AlvoVik;

import java.util.ArrayList;

/**
 * Response callback for the second factor request.
 */
public interface SecondFactorCallback extends Callback {
  /**
   * Called with the user's phone numbers, or null when the phone numbers were not asked for.
   */
  void onPhoneNumbers(ArrayList<OrderType> phones);
}
