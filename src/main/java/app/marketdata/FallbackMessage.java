package app.marketdata;

import messages.Message2;

/**
 * Message of type W.
 */
public class FallbackMessage extends Message2 {

  // Creates a message of type W.
  private FallbackMessage() {
    super("W");
  }

  // Creates the message with its identifier; other fields stay empty.
  public static FallbackMessage create() {
    var result = new FallbackMessage();
    // The identifier is the only field that create sets.
    result.addIdentifier();
    return result;
  }
}
