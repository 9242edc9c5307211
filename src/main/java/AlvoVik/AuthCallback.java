package AlvoVik;

import java.util.ArrayList;

/**
 * Response callback for the authentication that starts an activation.
 */
public interface AuthCallback extends Callback {
  /**
   * Called when the user has several second factor devices to choose from.
   */
  void onSecondFactorTypes(ArrayList<SecondFactorType> secondFactorTypes);

  /**
   * Called for the IBTK/temporary second factor.
   */
  void onHasDynamicAuthenticator(boolean hasDynamicAuthenticator);

  /**
   * Called for the bingo card second factor with the challenge and the URL of its image.
   */
  void onBingoChallenge(boolean hasDynamicAuthenticator, String challenge, String imageUrl);

  /**
   * Called for the SWTK second factor.
   */
  void onAlpineHasDynamicAuthenticator(boolean hasDynamicAuthenticator);

  /**
   * Called for the challenge/response second factors with the challenge.
   */
  void onChallenge(boolean hasDynamicAuthenticator, String challenge, SecondFactorType secondFactorType);

  /**
   * Called for the SMS second factor.
   */
  void onSmsHasDynamicAuthenticator(boolean hasDynamicAuthenticator);

  /**
   * Called with the user's phone numbers when no second factor is needed.
   */
  void onPhoneNumbers(ArrayList<OrderType> phones);
}
