package AlvoVik;

/**
 * Response callback for the generation of a challenge response.
 */
public interface GenerateCallback extends Callback {
  /**
   * Called with the generated response; pseudo is true when it was made up because no keys are stored.
   */
  void onGenerated(String response, boolean pseudo);
}
