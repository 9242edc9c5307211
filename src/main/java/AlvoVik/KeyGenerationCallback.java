package AlvoVik;

/**
 * Response callback for the generation of a challenge response.
 */
public interface KeyGenerationCallback extends Callback {
  /**
   * Called with the generated response; preRegistered is true when it was made up because no keys are stored.
   */
  void onSuccess(String response, boolean preRegistered);
}
